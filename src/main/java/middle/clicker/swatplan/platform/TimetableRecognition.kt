/*
 * Turns a timetable screenshot into course section choices by running on-device Latin text
 * recognition over it. The image is read from the content URI, its size is checked, it is
 * downsampled, and it is turned upright from its EXIF orientation. ML Kit's callback then finds
 * weekday headers and course codes, matches the codes against the given courses, and picks the
 * section whose meeting days best fit the detected columns. The suspend call finishes through
 * exactly one resume, and the recognizer and bitmap are released in one place per path.
 */
package middle.clicker.swatplan.platform

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri

import androidx.exifinterface.media.ExifInterface

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

import middle.clicker.swatplan.data.Choice
import middle.clicker.swatplan.data.Course
import middle.clicker.swatplan.data.InputSafety
import middle.clicker.swatplan.data.ocrCourseCode

object TimetableRecognition {
    /** Reads course codes from a timetable screenshot and picks the best-matching section of each detected course. */
    suspend fun recognize(context: Context, uri: Uri, courses: List<Course>): List<Choice> =
        suspendCancellableCoroutine { cont ->
            val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
            // Releases the recognizer and, when one is given, the bitmap. It runs once: from the
            // completion listener after recognition, or from the outer catch if setup fails first.
            fun cleanup(bitmap: Bitmap? = null) { bitmap?.recycle(); recognizer.close() }

            try {
                // A null stream from the resolver becomes an error, which the outer catch resumes
                // with.
                val bytes = context.contentResolver.openInputStream(uri)?.use { InputSafety.readBounded(it, 20_000_000) }
                    ?: error("Could not open screenshot")
                // Only the dimensions are decoded here, so an oversized image is rejected before
                // any pixel memory is allocated. Undecodable bytes leave the widths non-positive
                // and fail the check below.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                require(bounds.outWidth > 0 && bounds.outHeight > 0 &&
                    bounds.outWidth <= 20_000 &&
                    bounds.outHeight <= 20_000 &&
                    bounds.outWidth.toLong() * bounds.outHeight <= 40_000_000L
                ) { "Choose a screenshot with at most 40 million pixels" }
                // Downsample until the longest side is at most 4096 pixels.
                var sample = 1
                // The sample size doubles until the longest side fits. For example, 10000×6000
                // gives 10000, then 5000, then 2500, so the sample size is 4.
                while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 4096) sample *= 2
                val bitmap = BitmapFactory.decodeByteArray(
                    bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample }
                ) ?: error("Could not decode screenshot")
                // Missing or unreadable EXIF data counts as normal orientation, so the image is
                // used as decoded.
                val orientation = runCatching {
                    ExifInterface(bytes.inputStream()).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
                    )
                }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
                val matrix = Matrix().apply {
                    when (orientation) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> setRotate(90f)
                        ExifInterface.ORIENTATION_ROTATE_180 -> setRotate(180f)
                        ExifInterface.ORIENTATION_ROTATE_270 -> setRotate(270f)
                        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> setScale(-1f, 1f)
                        ExifInterface.ORIENTATION_FLIP_VERTICAL -> setScale(1f, -1f)
                        // Transpose is a 90° rotation followed by a horizontal mirror. Transverse
                        // uses 270° in the same way.
                        ExifInterface.ORIENTATION_TRANSPOSE -> { setRotate(90f); postScale(-1f, 1f) }
                        ExifInterface.ORIENTATION_TRANSVERSE -> { setRotate(270f); postScale(-1f, 1f) }
                    }
                }
                // The upright image is copied with filtering, and the decoded original is recycled
                // at once so only one full bitmap stays alive.
                val oriented = if (matrix.isIdentity) bitmap else Bitmap.createBitmap(
                    bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true
                ).also { bitmap.recycle() }
                // The bitmap is already upright, so the recognizer is given a rotation of 0.
                val image = InputImage.fromBitmap(oriented, 0)
                recognizer.process(image)
                    .addOnSuccessListener { recognized ->
                        if (!cont.isActive) return@addOnSuccessListener
                        try {
                            // Day numbers run from Sunday as 1 to Saturday as 7. Any line whose
                            // trimmed text starts with a three-letter day prefix becomes a header
                            // at its horizontal center, and a missing box counts as 0.
                            val lines = recognized.textBlocks.flatMap { it.lines }
                            val dayNames = mapOf("mon" to 2, "tue" to 3, "wed" to 4, "thu" to 5, "fri" to 6, "sat" to 7, "sun" to 1)
                            val headers = lines.mapNotNull { line ->
                                dayNames.entries.firstOrNull { line.text.trim().lowercase().startsWith(it.key) }
                                    ?.let { it.value to (line.boundingBox?.centerX() ?: 0) }
                            }
                            val codePattern = Regex("""\b([A-Z]{2,5})\s*([0-9OIL]{3}[A-Z]?)\b""", RegexOption.IGNORE_CASE)
                            // Insertion order keeps the results in the order courses are first
                            // seen. Each set merges the day columns from repeated sightings.
                            val needed = linkedMapOf<String, MutableSet<Int>>()
                            lines.forEach { line ->
                                val normalized = line.text.uppercase()
                                codePattern.findAll(normalized).forEach { match ->
                                    val code = ocrCourseCode(match.groupValues[1], match.groupValues[2])
                                    // With no headers at all, a matched course is kept with an
                                    // empty day set.
                                    courses.filter { it.code == code }.forEach { course ->
                                        val columns = needed.getOrPut(course.id) { linkedSetOf() }
                                        // Attribute the code to the nearest weekday column header.
                                        headers.minByOrNull { kotlin.math.abs(it.second - (line.boundingBox?.centerX() ?: 0)) }
                                            ?.let { columns += it.first }
                                    }
                                }
                            }
                            // This exception is caught below and resumed, so it reaches the
                            // caller.
                            if (needed.isEmpty()) throw IllegalArgumentException(
                                "No Fall 2026 courses matched. Use a clear screenshot that shows course codes, or enter your sections manually."
                            )
                            val result = needed.map { (courseId, detectedDays) ->
                                val course = courses.first { it.id == courseId }
                                // Score sections by how well their meeting days agree with the detected days.
                                val option = course.options.maxBy { option ->
                                    val optionDays = option.meetings.map { it.weekday }.toSet()
                                    // Matched days score +3, detected days the section lacks score
                                    // −2, and extra section days score −1. With detected {2,4,6},
                                    // a section on {2,4,6} scores 9, one on {2,4} scores 4, and
                                    // one on {3,5} scores −8. A course with no options makes maxBy
                                    // throw, and that becomes the resumed exception.
                                    3 * detectedDays.count { it in optionDays } -
                                        2 * detectedDays.count { it !in optionDays } -
                                        optionDays.count { it !in detectedDays }
                                }
                                Choice(course.id, option.id)
                            }
                            cont.resume(result)
                        } catch (e: Exception) {
                            cont.resumeWithException(e)
                        }
                    }
                    .addOnFailureListener { if (cont.isActive) cont.resumeWithException(it) }
                    .addOnCompleteListener { cleanup(oriented) }
            } catch (e: Exception) {
                // Setup failures release the recognizer before the exception is resumed. No
                // completion listener was registered on this path, so the cleanup is not run
                // twice.
                cleanup(); cont.resumeWithException(e)
            }
        }
}
