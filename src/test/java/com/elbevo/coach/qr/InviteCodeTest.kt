/*
 * Checks that invite codes are pulled from app links, web links and typed text, and that the QR
 * bitmap matches the QR matrix, with dark modules in the given colour and light ones white.
 */
package com.elbevo.coach.qr

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InviteCodeTest {

    @Test
    fun extractsTheCodeFromLinksAndTypedText() {
        // The code after the invites path is returned upper case.
        assertEquals("AB12CD", InviteCodeHelper.extractCode("pitwall://invites/ab12cd"))
        // The code may come as a query parameter; its hyphen is dropped.
        assertEquals("XY7890", InviteCodeHelper.extractCode("https://x.test/join?code=xy-7890"))
        // Surrounding and inner spaces are removed.
        assertEquals("QWER5678", InviteCodeHelper.extractCode("  qwer 5678 "))
        // Text too short to be a code, or blank input, gives null.
        assertNull(InviteCodeHelper.extractCode("abc"))
        assertNull(InviteCodeHelper.extractCode("   "))
    }

    @Test
    fun qrBitmapDrawsTheInviteInTheGivenColours() {
        val bitmap = QrGenerator.bitmap("pitwall://invites/AB12CD", size = 200, darkColor = Color.RED)
        val matrix = QrGenerator.matrix("pitwall://invites/AB12CD", size = 200)
        // One pixel per matrix module, so widths match.
        assertEquals(matrix.width, bitmap.width)
        // Finds the first dark module, walking down each column from the left, so the pixel under
        // it can be checked.
        val (x, y) = (0 until matrix.width).flatMap { x -> (0 until matrix.height).map { x to it } }
            .first { (x, y) -> matrix.get(x, y) }
        assertEquals(Color.RED, bitmap.getPixel(x, y))
        // The top-left pixel is a light module and is drawn white.
        assertEquals(Color.WHITE, bitmap.getPixel(0, 0))
    }
}
