/*
 * STAND-IN for the host's PDF renderer, not the app: a Robolectric shadow of
 * android.graphics.pdf.PdfDocument, whose natives Robolectric lacks (its document handle stays 0,
 * so startPage throws "document is closed!"). Each page hands the app a Canvas over a bitmap of the
 * page's size, and writeTo writes a PDF through PDFBox with one page per finished page, each
 * showing its bitmap as an image. Registered by `shadows=` in robolectric.properties.
 */
package stubs.pdf

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.awt.image.BufferedImage
import java.io.OutputStream

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    @RealObject private lateinit var document: PdfDocument
    private var drawing: Bitmap? = null
    private val finished = mutableListOf<Bitmap>()

    @Implementation
    protected fun nativeCreateDocument(): Long = 1

    /** As the framework's: a new page, whose canvas draws into the page's content rect. */
    @Implementation
    protected fun startPage(pageInfo: PdfDocument.PageInfo?): PdfDocument.Page {
        ReflectionHelpers.callInstanceMethod<Unit>(document, "throwIfClosed")
        ReflectionHelpers.callInstanceMethod<Unit>(document, "throwIfCurrentPageNotFinished")
        requireNotNull(pageInfo) { "page cannot be null" }
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth, pageInfo.pageHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply {
            clipRect(pageInfo.contentRect)
            translate(pageInfo.contentRect.left.toFloat(), pageInfo.contentRect.top.toFloat())
        }
        drawing = bitmap
        val page = ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas), ClassParameter.from(PdfDocument.PageInfo::class.java, pageInfo))
        ReflectionHelpers.setField(document, "mCurrentPage", page)
        return page
    }

    @Implementation
    protected fun nativeFinishPage(nativeDocument: Long) {
        drawing?.let(finished::add)
        drawing = null
    }

    @Implementation
    protected fun nativeWriteTo(nativeDocument: Long, out: OutputStream, chunk: ByteArray) {
        PDDocument().use { pdf ->
            finished.forEach { bitmap ->
                val width = bitmap.width.toFloat()
                val height = bitmap.height.toFloat()
                val page = PDPage(PDRectangle(width, height)).also(pdf::addPage)
                val image = LosslessFactory.createFromImage(pdf, bitmap.toBufferedImage())
                PDPageContentStream(pdf, page).use { it.drawImage(image, 0f, 0f, width, height) }
            }
            pdf.save(out)
        }
    }

    @Implementation
    protected fun nativeClose(nativeDocument: Long) {
        finished.clear()
        drawing = null
    }

    private fun Bitmap.toBufferedImage(): BufferedImage {
        val pixels = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }
        return BufferedImage(width, height, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, width, height, pixels, 0, width) }
    }
}
