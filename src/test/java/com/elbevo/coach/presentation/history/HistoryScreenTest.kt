/*
 * Seeds laps for one pilot into Room, loads them through LapRepository into HistoryViewModel and
 * checks HistoryScreen: the best lap, the favourite-pilot toggle and the hand-off to the coach
 * tab. It also checks that Exportar PDF writes a report to the cache dir and shares it through a
 * FileProvider URI. Finally it adds enough laps to see the same export grow to two pages.
 */
package com.elbevo.coach.presentation.history

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.elbevo.coach.data.local.LapRecordEntity
import com.elbevo.coach.data.repository.LapRepository
import com.elbevo.coach.navigation.TabBus
import com.elbevo.coach.presentation.Catalogo
import com.elbevo.coach.presentation.waitFor
import com.elbevo.coach.presentation.waitForText
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HistoryScreenTest {
    @get:Rule val compose = createComposeRule()
    private val app = Catalogo()
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @After fun stop() = app.stop()

    @Test
    fun lapsFromRoomOpenCoachAndTheShareProvider() {
        runBlocking {
            // The index starts at 0, so the laps are numbered 1 to 3; the best is 24.312 on lap 2,
            // shown as "24.312 s".
            listOf(24.9, 24.312, 25.4).forEachIndexed { i, t ->
                app.database.lapDao().insertLap(LapRecordEntity(eventId = "4711", sessionName = "Final A", pilotName = "Ana Silva", transponder = "1234", lapNumber = i + 1, lapTimeSec = t))
            }
        }
        // loadHistory runs before the screen is composed, so the screen only reads state that is
        // already loading.
        val viewModel = HistoryViewModel(LapRepository(app.database.lapDao()), app.favorites).apply { loadHistory("4711", "Ana Silva") }
        compose.setContent { HistoryScreen("Ana Silva", viewModel) {} }
        compose.waitForText("24.312 s")
        compose.onNodeWithText("MELHOR VOLTA").assertExists()
        compose.onNodeWithContentDescription("Favorito").performClick()
        compose.waitFor { app.favorites.favoritePilots.value.map { it.name } == listOf("Ana Silva") }

        compose.onNodeWithContentDescription("Coach").performClick()
        // The Coach button sets the shared TabBus to tab 1 and records the pilot in openCoachFor.
        assertEquals(1, TabBus.tab.value)
        assertEquals("Ana Silva", viewModel.openCoachFor.value)

        // Exportar PDF draws the report (stubs/host/pdf) into the cache dir and shares it through the app's FileProvider.
        compose.onNodeWithContentDescription("Exportar PDF").performClick()
        // The share goes out as a chooser whose EXTRA_INTENT holds the real intent;
        // nextStartedActivity takes it off Robolectric's queue, and the !! fails if there is none.
        val share = shadowOf(context).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", share.type)
        // The file name is relatorio_ followed by the pilot name, with the space replaced by an
        // underscore.
        assertEquals(Uri.parse("content://com.elbevo.coach.provider/cache/relatorio_Ana_Silva.pdf"),
            share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        val file = context.cacheDir.resolve("relatorio_Ana_Silva.pdf")
        // The first four bytes must be the PDF header.
        assertEquals("%PDF", file.readBytes().decodeToString(0, 4))
        Loader.loadPDF(file).use { assertEquals(1, it.numberOfPages) }

        // Laps past the first page's bottom go on to a second page.
        runBlocking {
            (4..30).forEach { app.database.lapDao().insertLap(LapRecordEntity(eventId = "4711", sessionName = "Final A", pilotName = "Ana Silva", transponder = "1234", lapNumber = it, lapTimeSec = 25.0)) }
        }
        // Laps 4 to 30 make 30 in all; waiting for "#30" shows the screen has reloaded before the
        // second export overwrites the same file.
        compose.waitForText("#30")
        compose.onNodeWithContentDescription("Exportar PDF").performClick()
        Loader.loadPDF(file).use { assertEquals(2, it.numberOfPages) }
    }
}
