/*
 * Loads one run result from the stubbed ElbeVo site through RunResultViewModel and checks
 * RunResultScreen: the standings, starring a driver, and the lap grid. It also checks that the
 * clipboard summary matches buildSummaryForClipboard and that the share sends the same text.
 * Finally it checks that PNG and PDF start activities whose data is the site's report URL for that
 * event, session and run.
 */
package com.elbevo.coach.presentation.results

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.elbevo.coach.presentation.Catalogo
import com.elbevo.coach.presentation.waitFor
import com.elbevo.coach.presentation.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.elbevo.ElbeVoServer

@RunWith(RobolectricTestRunner::class)
class RunResultScreenTest {
    @get:Rule val compose = createComposeRule()
    private val site = ElbeVoServer().start().also { it.pointApp() }
    private val app = Catalogo()
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @After fun stop() {
        site.stop()
        app.stop()
    }

    @Test
    fun standingsLapsSummaryAndReportLinks() {
        // Event 4690, "46900", "1" and type "run" also appear in the report URLs checked at the
        // end.
        val viewModel = RunResultViewModel(app.events, app.favorites).apply { loadResult("4690", "46900", "1", "run") }
        compose.setContent { RunResultScreen("Heat 1", viewModel) {} }
        compose.waitForText("Luca Meier")
        compose.onAllNodesWithContentDescription("Favorito").onFirst().performClick()
        // Starring the first driver must leave exactly one favourite pilot.
        compose.waitFor { app.favorites.favoritePilots.value.size == 1 }
        compose.onNodeWithText("VOLTAS").performClick()
        // The lap grid: the lap-number column and one column per driver.
        compose.onNodeWithText("V").assertExists()
        compose.onNodeWithText("Luca Meier").assertExists()

        // Copy: one line per driver, the winner first.
        compose.onNodeWithContentDescription("Copiar").performClick()
        val copied = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // The copied text must be exactly what the view model builds.
        assertEquals(viewModel.buildSummaryForClipboard(), copied)
        // Five lines are expected for this stubbed result.
        assertEquals(5, copied.lines().size)
        // Expects a first line such as "1. #12 Luca Meier 20L  5:01.234  Best 14.567", with two
        // spaces before the time and before Best; the line itself is the failure message.
        assertTrue(copied.lines().first(), copied.lines().first().matches(Regex("""1\. #\d+ \S.* \d+L {2}\d+:\d\d\.\d{3} {2}Best \d+\.\d{3}""")))

        compose.onNodeWithContentDescription("Partilhar").performClick()
        val share = shadowOf(context).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The share text is the same summary that was copied.
        assertEquals(copied, share.getStringExtra(Intent.EXTRA_TEXT))
        compose.onNodeWithText("PNG").performClick()
        // The PNG link is checked in full, including the en path and compact=false; the PDF link
        // below is checked only up to reportType.
        assertEquals("${site.baseUrl}/rest/v1/report-image/en/4690/46900/1?reportType=run&compact=false", shadowOf(context).nextStartedActivity.dataString)
        compose.onNodeWithText("PDF").performClick()
        assertTrue(shadowOf(context).nextStartedActivity.dataString!!.startsWith("${site.baseUrl}/rest/v1/report-pdf/en/4690/46900/1?reportType=run"))
    }
}
