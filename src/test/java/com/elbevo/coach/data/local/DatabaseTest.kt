/*
 * Checks the Room database in two ways. A hand-written version-1 file opened through
 * DatabaseModule must keep its laps and gain the favourite-event table. An in-memory database then
 * checks the ordering, replacement and matching rules of the lap, favourite-event and
 * favourite-pilot DAOs. Robolectric supplies the Android context and SQLite.
 */
package com.elbevo.coach.data.local

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.elbevo.coach.data.repository.LapRepository
import com.elbevo.coach.di.DatabaseModule
import com.elbevo.coach.domain.model.CoachAnalysis
import com.elbevo.coach.domain.model.LineState
import com.elbevo.coach.domain.model.Trend
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun aVersionOneDatabaseMigratesAndKeepsItsLaps() = runBlocking {
        // The file name must be the one provideDatabase opens, or Room would start a fresh
        // database and no migration would run.
        context.getDatabasePath("pitwall_coach.db").also { it.parentFile!!.mkdirs() }.let { file ->
            SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
                db.execSQL("CREATE TABLE `laps` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `eventId` TEXT NOT NULL, `sessionName` TEXT NOT NULL, " +
                    "`pilotName` TEXT NOT NULL, `transponder` TEXT NOT NULL, `lapNumber` INTEGER NOT NULL, `lapTimeSec` REAL NOT NULL, `timestamp` INTEGER NOT NULL)")
                db.insert("laps", null, ContentValues().apply {
                    put("eventId", "501"); put("sessionName", "Final"); put("pilotName", "Ana"); put("transponder", "1234")
                    put("lapNumber", 1); put("lapTimeSec", 24.5); put("timestamp", 1L)
                })
                // Version 1 marks the file as the old schema, which is what makes provideDatabase
                // migrate it.
                db.version = 1
            }
        }
        val database = DatabaseModule.provideDatabase(context)
        // The row inserted by hand above must come back through the DAO with lap 1 and 24.5
        // seconds.
        val laps = DatabaseModule.provideLapDao(database).getLapsForPilot("501", "Ana").first()
        assertEquals(listOf(1 to 24.5), laps.map { it.lapNumber to it.lapTimeSec })
        // The version-1 file had no favourite-event table, so this write and read only work if the
        // migration created it.
        DatabaseModule.provideFavoriteEventDao(database).addFavorite(FavoriteEventEntity("501", "Swiss Cup"))
        assertTrue(DatabaseModule.provideFavoriteEventDao(database).isFavorite("501").first())
        database.close()
    }

    /**
     * Only the lap number and seconds vary; the fixed pilot name and id 1 are what the
     * getLapsForPilot queries below match.
     */
    private fun analysis(lap: Int, seconds: Double) = CoachAnalysis("Ana", 1, lap, seconds, false, false, null, null,
        Trend.NONE, null, null, Trend.NONE, LineState.PASSED, "")

    @Test
    fun daosReadWriteAndMatchAsTheirCallersExpect() = runBlocking {
        val database = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
        val laps = LapRepository(database.lapDao())
        // Laps 1 to 3 take 25, 26 and 27 seconds for event 501; lap 9 belongs to event 502 and
        // must not show up in 501's list.
        for (lap in 1..3) laps.saveLap("501", "Final", "1234", analysis(lap, 24.0 + lap))
        laps.saveLap("502", "Final", "1234", analysis(9, 20.0))
        // Laps come back with the highest lap number first.
        assertEquals(listOf(3, 2, 1), laps.getLapsForPilot("501", "Ana").first().map { it.lapNumber })
        // Deleting by event through the DAO empties the repository's flow for that event.
        database.lapDao().deleteLapsForEvent("501")
        assertTrue(laps.getLapsForPilot("501", "Ana").first().isEmpty())

        val events = database.favoriteEventDao()
        events.addFavorite(FavoriteEventEntity("1", "Old", savedAt = 1))
        events.addFavorite(FavoriteEventEntity("2", "New", savedAt = 2))
        // Re-adding id 1 replaces its row rather than adding one, and the list is newest savedAt
        // first: 3 before 2.
        events.addFavorite(FavoriteEventEntity("1", "Old again", savedAt = 3))
        assertEquals(listOf("Old again", "New"), events.getAllFavorites().first().map { it.name })
        events.removeFavorite("1")
        assertFalse(events.isFavorite("1").first())

        val pilots = database.favoritePilotDao()
        pilots.insertAll(listOf(FavoritePilotEntity("a", "Ana Lopes", "", "RC", 1), FavoritePilotEntity("b", "Rui", "777", "", 2),
            FavoritePilotEntity("c", "Zé", "", "", 3)))
        // Name matching ignores case; a blank name with a blank transponder matches no row.
        assertTrue(pilots.isFavorite("ana lopes", "").first())
        assertFalse(pilots.isFavorite("", "").first())
        // A blank transponder matches nobody, though two pilots have none.
        pilots.removeByNameOrTransponder("ANA LOPES", "")
        // Removal by transponder drops only the pilot with 777; with the name removal above, only
        // c is left.
        pilots.removeByNameOrTransponder("", "777")
        assertEquals(listOf("c"), pilots.getAllFavoritesList().map { it.id })
        pilots.addFavorite(FavoritePilotEntity("d", "Eva", savedAt = 4))
        // An entity holding only its id is enough to remove it, and deleting an id that is not
        // stored changes nothing.
        pilots.removeFavorite(FavoritePilotEntity("c"))
        pilots.deleteById("nobody")
        assertEquals(listOf("Eva"), pilots.getAllFavorites().first().map { it.name })
        database.close()
    }
}
