package com.elbevo.coach.qr

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * Gerador de QR Code local (zxing) — não requer Activity nem intent externo.
 * Produz um [Bitmap] pronto a mostrar num `Image` do Compose.
 */
object QrGenerator {

    /**
     * The quiet zone is measured in QR modules, not pixels.
     */
    private const val MARGIN = 2
    /**
     * Level M can recover roughly 15% of damaged codewords.
     */
    private val CORRECTION = ErrorCorrectionLevel.M

    /**
     * Gera a matriz de bits de [text] com [size]×[size] px.
     * Útil se precisares de renderizar manualmente (canvas).
     */
    fun matrix(text: String, size: Int = 512): BitMatrix {
        // UTF-8 lets non-ASCII text round-trip through scanners.
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to CORRECTION,
            EncodeHintType.MARGIN to MARGIN,
            EncodeHintType.CHARACTER_SET to "UTF-8",
        )
        // Throws if text is empty or too long for a QR code.
        return QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
    }

    /**
     * Gera um [Bitmap] de [text] (por omissão preto-sobre-branco).
     */
    fun bitmap(
        text: String,
        size: Int = 512,
        darkColor: Int = AndroidColor.BLACK,
        lightColor: Int = AndroidColor.WHITE,
    ): Bitmap {
        val bits = matrix(text, size)
        // The matrix can be larger than size when the code needs more modules, so the real width
        // is used.
        val w = bits.width
        val h = bits.height
        // With the default 512, this holds 262,144 ints, about 1 MiB.
        val pixels = IntArray(w * h)
        for (y in 0 until h) {
            val row = y * w
            for (x in 0 until w) {
                // The row-major index matches the stride w passed to setPixels.
                pixels[row + x] = if (bits.get(x, y)) darkColor else lightColor
            }
        }
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        out.setPixels(pixels, 0, w, 0, 0, w, h)
        return out
    }
}
