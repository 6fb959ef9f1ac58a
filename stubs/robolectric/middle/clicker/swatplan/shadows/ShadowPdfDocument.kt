/*
 * A stand-in for android.graphics.pdf.PdfDocument: a Robolectric shadow, used because Robolectric
 * has no native PDF backend (startPage throws "document is closed!"). It covers the members that
 * Sharing.pdf calls and is registered for every test and the start command in
 * robolectric.properties. Each page is a real bitmap that the app's own canvas calls draw on, at
 * twice the point size so the page stays sharp. writeTo hands the finished pages to PDFBox, which
 * writes a real PDF with each bitmap as its page and the drawn text laid invisibly over it, so
 * the text can be searched and copied as in a PDF made on a device.
 */
package middle.clicker.swatplan.shadows

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.awt.image.BufferedImage
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode
import org.apache.pdfbox.util.Matrix
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val finished = mutableListOf<PdfDocument.Page>()

    // One line of text as the app drew it: baseline position and size in points.
    private class Line(val text: String, val x: Float, val y: Float, val size: Float)

    // A page's canvas: draws on the page bitmap and keeps each drawn line for the text layer.
    private class PageCanvas(val bitmap: Bitmap) : Canvas(bitmap) {
        val lines = mutableListOf<Line>()

        init {
            scale(SCALE.toFloat(), SCALE.toFloat())
        }

        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            super.drawText(text, x, y, paint)
            lines += Line(text, x, y, paint.textSize)
        }
    }

    // A white page bitmap, handed out through the framework's own Page (its constructor is
    // private, so it is called by reflection).
    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val bitmap = Bitmap.createBitmap(info.pageWidth * SCALE, info.pageHeight * SCALE, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        return ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, PageCanvas(bitmap)),
            ClassParameter.from(PdfDocument.PageInfo::class.java, info),
        )
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        finished += page
    }

    // One PDF page per finished page, in order: the bitmap fills the page, then the text follows
    // invisibly at the places the app drew it (PDF y runs up from the bottom).
    @Implementation
    fun writeTo(out: OutputStream) {
        PDDocument().use { pdf ->
            val font = PDType1Font(Standard14Fonts.FontName.HELVETICA)
            finished.forEach { page ->
                val height = page.info.pageHeight.toFloat()
                val target = PDPage(PDRectangle(page.info.pageWidth.toFloat(), height)).also(pdf::addPage)
                val canvas = page.canvas as PageCanvas
                val bitmap = canvas.bitmap
                val pixels = IntArray(bitmap.width * bitmap.height)
                bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                val image = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_RGB)
                image.setRGB(0, 0, bitmap.width, bitmap.height, pixels, 0, bitmap.width)
                PDPageContentStream(pdf, target).use { stream ->
                    stream.drawImage(LosslessFactory.createFromImage(pdf, image), 0f, 0f, target.mediaBox.width, height)
                    stream.beginText()
                    stream.setRenderingMode(RenderingMode.NEITHER)
                    canvas.lines.forEach { line ->
                        stream.setFont(font, line.size)
                        stream.setTextMatrix(Matrix.getTranslateInstance(line.x, height - line.y))
                        stream.showText(line.text)
                    }
                    stream.endText()
                }
            }
            pdf.save(out)
        }
    }

    // The framework's close would throw on the missing native document; the pages are let go.
    @Implementation
    fun close() {
        finished.clear()
    }

    private companion object {
        const val SCALE = 2
    }
}
