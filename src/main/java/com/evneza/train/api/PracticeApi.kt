package com.evneza.train.api

object PracticeApi {
    data class PolishResult(val text: String)
    fun polish(text: String, prompt: String? = null): PolishResult? = null
}
