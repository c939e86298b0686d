/*
 * Room database over the script, practice and video tables, with one DAO per table and one shared
 * instance built lazily from the application context.
 */
package com.evneza.train.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [ScriptEntity::class, PracticeEntity::class, VideoEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun scriptDao(): ScriptDao
    abstract fun practiceDao(): PracticeDao
    abstract fun videoDao(): VideoDao

    companion object {
        @Volatile private var instance: AppDatabase? = null
        fun get(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                // Checked again under the lock so that two threads passing the outer null check
                // build only one database.
                instance ?: Room.databaseBuilder(context.applicationContext,
                    AppDatabase::class.java, "evneza_v2.db").build().also { instance = it }
            }
    }
}
