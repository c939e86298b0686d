/*
 * Holds one subtitle line: its text plus start and end times in milliseconds.
 */
package com.evneza.train.asr

data class SubtitleItem(
    val startMs: Long,
    val endMs: Long,
    val text: String
)
