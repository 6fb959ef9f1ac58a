/*
 * Writes export bytes into a cache subfolder and offers them to other apps through a share
 * chooser, granting read access through a FileProvider URI. pdf builds a paged PDF of the chosen
 * sections and passes its bytes along that same path. It lays text out with a running y cursor,
 * wrapping words and starting new pages as the cursor nears the bottom.
 */
package middle.clicker.swatplan.platform

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import middle.clicker.swatplan.data.ResolvedChoice

object Sharing {
    fun share(context: Context, name: String, type: String, bytes: ByteArray) {
        val directory = File(context.cacheDir, "exports").also { it.mkdirs() }
        // Each share deletes exports last modified more than a day ago (86,400,000 ms), which
        // keeps the cache folder from growing.
        directory.listFiles()
            .orEmpty()
            .filter { System.currentTimeMillis() - it.lastModified() > 86_400_000 }
            .forEach { it.delete() }
        val file = File(directory, name)
        file.writeBytes(bytes)
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        val send = Intent(Intent.ACTION_SEND)
            .setType(type)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(send, "Share $name"))
    }

    fun pdf(context: Context, choices: List<ResolvedChoice>) {
        val document = PdfDocument()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        var number = 0
        var page: PdfDocument.Page? = null
        var y = 0f
        // Closes the open page, if any, and starts the next 612 by 792 point page (US Letter),
        // resetting y to the top margin.
        fun start() {
            page?.let(document::finishPage)
            number += 1
            page = document.startPage(PdfDocument.PageInfo.Builder(612, 792, number).create())
            y = 52f
        }
        // Wraps greedily: words are added while the measured line stays within 510 points, the
        // width left after the 50-point left margin. Each line moves y down by size plus 7, so
        // 12-point text moves down 19.
        fun text(value: String, size: Float = 12f, bold: Boolean = false) {
            val lines = mutableListOf<String>()
            var line = ""
            paint.textSize = size
            paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            value.split(' ').forEach { word ->
                val next = if (line.isEmpty()) word else "$line $word"
                if (paint.measureText(next) > 510f && line.isNotEmpty()) {
                    lines += line
                    line = word
                } else {
                    line = next
                }
            }
            lines += line
            lines.forEach { part ->
                if (y > 738f) start()
                page!!.canvas.drawText(part, 50f, y, paint)
                y += size + 7f
            }
        }
        try {
            start()
            text("SwatPlan · Fall 2026", 25f, true)
            text("Weekly timetable", 13f)
            y += 16f
            choices.forEach { choice ->
                text("${choice.course.code} · ${choice.course.title}", 15f, true)
                text("Section ${choice.option.sectionLabel} · ${choice.option.instructor}")
                choice.option.meetings.forEach { text("${it.summary} · ${it.location}") }
                y += 16f
            }
            // The last page has to be finished before writeTo is called.
            page?.let(document::finishPage)
            val output = ByteArrayOutputStream()
            document.writeTo(output)
            share(context, "SwatPlan-schedule.pdf", "application/pdf", output.toByteArray())
        } finally {
            document.close()
        }
    }
}
