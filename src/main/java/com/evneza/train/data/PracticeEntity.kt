package com.evneza.train.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * createdAt defaults to the epoch millis at construction. Ordering and day counts rely on it.
 */
@Entity(tableName = "practices")
data class PracticeEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val scriptId: String? = null,
    val scriptTitle: String = "",
    val scriptText: String = "",
    val asrText: String = "",
    val score: Int = 0,
    val scoresJson: String = "{}",   // 各维度分数 JSON
    val durationMs: Long = 0,        // 录音时长（毫秒）
    val createdAt: Long = System.currentTimeMillis(),
)
