/*
 * Room queries over the practices table: a live newest-first list, the newest fifty rows and
 * aggregates. Active days counts distinct epoch days by integer-dividing createdAt milliseconds by
 * one day's length.
 */
package com.evneza.train.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PracticeDao {
    @Query("SELECT * FROM practices ORDER BY createdAt DESC") fun observeAll(): Flow<List<PracticeEntity>>
    @Query("SELECT * FROM practices ORDER BY createdAt DESC LIMIT 50") suspend fun latest(): List<PracticeEntity>
    @Query("SELECT COUNT(*) FROM practices") suspend fun count(): Int
    /**
     * AVG yields null on an empty table, hence the nullable Float.
     */
    @Query("SELECT AVG(score) FROM practices") suspend fun avgScore(): Float?
    @Query("SELECT MAX(score) FROM practices") suspend fun maxScore(): Int?
    @Query("SELECT COUNT(DISTINCT (createdAt / 86400000)) FROM practices") suspend fun activeDays(): Int
    @Insert suspend fun insert(p: PracticeEntity): Long
}
