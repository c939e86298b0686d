package com.evneza.train.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 一条文稿（灵感）。polishedText 为 AI 润色稿，没有时为 null。 */
@Entity(tableName = "scripts")
data class ScriptEntity(
    @PrimaryKey val id: String,
    val title: String = "",
    val content: String = "",
    val polishedText: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
)
