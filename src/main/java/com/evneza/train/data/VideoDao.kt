package com.evneza.train.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface VideoDao {
    @Query("SELECT * FROM videos ORDER BY createdAt DESC") fun observeAll(): Flow<List<VideoEntity>>
    @Query("SELECT * FROM videos ORDER BY createdAt DESC") suspend fun latestSnapshot(): List<VideoEntity>
    @Query("DELETE FROM videos WHERE id = :id") suspend fun deleteById(id: Long)
    @Insert suspend fun insert(v: VideoEntity): Long
}
