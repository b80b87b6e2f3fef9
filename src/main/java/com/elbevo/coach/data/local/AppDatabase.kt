/*
 * Room store for lap records, favorite events and favorite pilots at schema version 3, with one
 * DAO per table. The companion migrations step an older store forward one version at a time, so a
 * version 1 database runs both to reach version 3.
 */
package com.elbevo.coach.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [LapRecordEntity::class, FavoriteEventEntity::class, FavoritePilotEntity::class],
    version = 3,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun lapDao(): LapDao
    abstract fun favoriteEventDao(): FavoriteEventDao
    abstract fun favoritePilotDao(): FavoritePilotDao

    companion object {

        /**
         * Column names, types and the eventId primary key must match FavoriteEventEntity, since
         * Room checks the table against the entity after migrating and fails to open on a
         * mismatch.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `favorite_events` (
                        `eventId` TEXT NOT NULL,
                        `name` TEXT NOT NULL,
                        `organizer` TEXT NOT NULL,
                        `location` TEXT NOT NULL,
                        `country` TEXT NOT NULL,
                        `dayFrom` TEXT NOT NULL,
                        `monthFrom` TEXT NOT NULL,
                        `yearFrom` TEXT NOT NULL,
                        `savedAt` INTEGER NOT NULL,
                        PRIMARY KEY(`eventId`)
                    )
                """.trimIndent())
            }
        }

        /**
         * Migration v2 → v3: recreates the favorite_pilots table (PK id).
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Dropping first discards any pilot favorites saved under version 2; without it
                // the IF NOT EXISTS create would keep the old table as it was.
                db.execSQL("DROP TABLE IF EXISTS `favorite_pilots`")
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `favorite_pilots` (
                        `id` TEXT NOT NULL,
                        `name` TEXT NOT NULL,
                        `transponder` TEXT NOT NULL,
                        `club` TEXT NOT NULL,
                        `savedAt` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                """.trimIndent())
            }
        }
    }
}
