/*
 * A stand-in for ML Kit's on-device text recognition (com.google.mlkit:text-recognition), used
 * because ML Kit's recognizer is native code that runs only on a device. It has only the members
 * that TimetableRecognition calls, and it reads the image for real with Debian's tesseract
 * (packages tesseract-ocr and tesseract-ocr-eng): the bitmap is written to a temporary PNG,
 * `tesseract <png> stdout tsv` lists every word with its box, and the words are grouped into
 * blocks and lines with boxes, as ML Kit returns them. The task is play-services-tasks' own.
 */
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

object TextRecognition {
    @JvmStatic fun getClient(options: TextRecognizerOptions) = TextRecognizer()
}

class TextRecognizer internal constructor() {
    // Reading runs off the caller's thread, as ML Kit's does; the task runs its listeners on the
    // main thread.
    private val worker = Executors.newSingleThreadExecutor()

    fun process(image: InputImage): Task<Text> {
        val source = TaskCompletionSource<Text>()
        worker.execute {
            try {
                source.setResult(read(image.bitmap))
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }

    // A reading already started still finishes; no new one is accepted.
    fun close() = worker.shutdown()

    private fun read(bitmap: Bitmap): Text {
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val process = ProcessBuilder("tesseract", png.path, "stdout", "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val tsv = process.inputStream.bufferedReader().use { it.readText() }
            if (process.waitFor() != 0) throw IOException("Text recognition could not read the image")
            return parse(tsv)
        } finally {
            png.delete()
        }
    }

    // One word of the tsv: its block, its paragraph and line within the block, and its box.
    private class Word(val block: Int, val line: String, val box: Rect, val text: String)

    // The tsv has a header row, then the columns level, page, block, paragraph, line, word, left,
    // top, width, height, confidence and text; level 5 rows are words.
    private fun parse(tsv: String): Text {
        val words = tsv.lines().drop(1).map { it.split('\t') }
            .filter { it.size == 12 && it[0] == "5" && it[11].isNotBlank() }
            .map { c ->
                val (left, top, width, height) = c.subList(6, 10).map(String::toInt)
                Word(c[2].toInt(), "${c[3]}.${c[4]}", Rect(left, top, left + width, top + height), c[11])
            }
        return Text(words.groupBy { it.block }.values.map { block ->
            Text.TextBlock(block.groupBy { it.line }.values.flatMap(::splitAtGaps).map { line ->
                Text.Line(line.joinToString(" ") { it.text }, Rect(line.first().box).apply { line.forEach { union(it.box) } })
            })
        })
    }

    // Tesseract joins text on one row into one line even across a table's columns, where ML Kit
    // gives each column's text a line of its own. So a line is cut where the gap between two
    // words is wider than the line is tall; spaces between words are far narrower than that.
    private fun splitAtGaps(line: List<Word>): List<List<Word>> {
        val height = line.maxOf { it.box.height() }
        val parts = mutableListOf(mutableListOf(line.first()))
        line.zipWithNext { a, b -> if (b.box.left - a.box.right > height) parts += mutableListOf(b) else parts.last() += b }
        return parts
    }
}

class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)
    class Line(val text: String, val boundingBox: Rect?)
}
