package com.evneza.train.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 一条拍摄作品：视频文件路径、时长（毫秒）、文稿标题与得分。 */
@Entity(tableName = "videos")
data class VideoEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val path: String,
    val durationMs: Long = 0,
    val scriptTitle: String = "",
    val score: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
)
