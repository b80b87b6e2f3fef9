/*
 * parseSessionLabel trims the raw session text and splits it into category, phase, group and heat,
 * keeping the trimmed original. display joins the parts for the chip, using the app's Portuguese
 * words for group and heat. spoken(language) says the phase, group and heat in the given language,
 * with numbers as words. Blank input displays as an empty string.
 */
package com.elbevo.coach.engine

import com.elbevo.coach.data.local.AppLanguage
import org.junit.Assert.assertEquals
import org.junit.Test

class SessionLabelTest {

    @Test
    fun rawSessionSplitsIntoCategoryPhaseGroupAndHeatForChipAndVoice() {
        val label = parseSessionLabel("  Elite :: 1/8 Recon · Group A · Heat 12 ")
        assertEquals(SessionLabel("Elite", "1/8 Recon", "A", "12", "Elite :: 1/8 Recon · Group A · Heat 12"), label)
        assertEquals("Elite · 1/8 Recon · Grupo A · Manga 12", label.display)
        assertEquals("1/8 Recon, group A, heat twelve", label.spoken(AppLanguage.EN))

        val finalB = parseSessionLabel("Truggy | B Main | Round 3")
        assertEquals("finale B, manche trois", finalB.spoken(AppLanguage.FR))
        assertEquals("", parseSessionLabel("   ").display)
    }
}
