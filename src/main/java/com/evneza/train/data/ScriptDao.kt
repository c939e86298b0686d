/*
 * Room access to scripts keyed by string id: live newest-first lists of all scripts or the five
 * newest, a one-off snapshot, lookup, insert-or-replace and two deletes.
 */
package com.evneza.train.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ScriptDao {
    @Query("SELECT * FROM scripts ORDER BY createdAt DESC") fun observeAll(): Flow<List<ScriptEntity>>
    @Query("SELECT * FROM scripts ORDER BY createdAt DESC LIMIT 5") fun observeRecent(): Flow<List<ScriptEntity>>
    @Query("SELECT * FROM scripts ORDER BY createdAt DESC") suspend fun latestSnapshot(): List<ScriptEntity>
    @Query("SELECT * FROM scripts WHERE id = :id") suspend fun byId(id: String): ScriptEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(s: ScriptEntity)
    /**
     * Needs only the key, so no entity has to be loaded first; an unknown id deletes nothing.
     */
    @Query("DELETE FROM scripts WHERE id = :id") suspend fun deleteById(id: String)
    @Delete suspend fun delete(s: ScriptEntity)
}
