package com.evneza.train.asr

/**
 * 单个识别 Token
 */
data class Token(
    val text: String,
    val start: Int,
    val end: Int,
    val index: Int
)
