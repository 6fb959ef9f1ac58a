/*
 * Shared data-layer helpers: JSON accessors that return null for absent or null keys, conversion
 * of Instants to and from seconds past Swift's reference date, local-calendar day arithmetic,
 * minute-of-day text, and text normalization. Choices are resolved against courses by ID, and each
 * resolved option's meetings become dated events for one week, sorted by start.
 */
package middle.clicker.swatplan.data

import java.io.InputStream
import java.text.Normalizer
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject

fun newID(): String = UUID.randomUUID().toString().uppercase()

fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }
fun JSONObject.stringOrNull(key: String): String? = if (has(key) && !isNull(key)) getString(key) else null
fun JSONObject.intOrNull(key: String): Int? = if (has(key) && !isNull(key)) getInt(key) else null
fun JSONObject.doubleOrNull(key: String): Double? = if (has(key) && !isNull(key)) getDouble(key) else null
fun jsonArray(values: Iterable<*>): JSONArray = JSONArray(values.toList())

// Seconds between the Unix epoch and Swift's Date reference date.
private const val SWIFT_REFERENCE_DATE = 978307200.0

/**
 * An instant exactly at the reference date maps to 0.0.
 */
fun swiftDate(instant: Instant): Double = instant.toEpochMilli() / 1000.0 - SWIFT_REFERENCE_DATE

fun instantFromSwift(seconds: Double): Instant {
    val unixSeconds = SWIFT_REFERENCE_DATE + seconds
    // NaN, infinite or out-of-range values throw IllegalArgumentException before any Instant is
    // built.
    require(unixSeconds.isFinite() && unixSeconds in -62_135_596_800.0..253_402_300_799.0) {
        "Invalid planner date"
    }
    return Instant.ofEpochMilli((unixSeconds * 1_000).roundToLong())
}

fun JSONObject.instant(key: String): Instant? = doubleOrNull(key)?.let(::instantFromSwift)

fun dayAt(instant: Instant): LocalDate =
    instant.atZone(ZoneId.systemDefault()).toLocalDate()

fun dayInstant(day: LocalDate): Instant =
    day.atStartOfDay(ZoneId.systemDefault()).toInstant()

/**
 * dayOfWeek.value runs from 1 (Monday) to 7 (Sunday), so a Sunday steps back six days.
 */
fun monday(day: LocalDate = LocalDate.now()): LocalDate =
    day.minusDays(day.dayOfWeek.value - 1L)

fun iosWeekday(day: LocalDate): Int =
    day.dayOfWeek.value % 7 + 1

// Converts an iOS weekday (1 = Sunday) into a day offset from Monday.
fun dayOffset(weekday: Int): Long = ((weekday + 5) % 7).toLong()

/**
 * The hour wraps with % 24, so 1440 prints as midnight.
 */
fun timeText(minutes: Int): String =
    LocalTime.of((minutes / 60) % 24, minutes % 60).format(DateTimeFormatter.ofPattern("h:mm a"))

/**
 * Nothing wraps here: 1440 yields 24:00, which parseClock accepts back.
 */
fun clockText(minutes: Int): String = "%02d:%02d".format(minutes / 60, minutes % 60)

fun parseClock(text: String): Int? {
    // LocalTime cannot parse 24:00, hence the special case; any other unparseable text returns
    // null.
    if (text.trim() == "24:00") return 1440
    return runCatching { LocalTime.parse(text.trim()).let { it.hour * 60 + it.minute } }.getOrNull()
}

/**
 * NFD splits accents from their letters, and the regex then drops them along with spaces and
 * punctuation: Café 1 becomes cafe1.
 */
fun normalized(text: String): String =
    text.lowercase(Locale.ROOT)
        .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
        .replace(Regex("[^a-z0-9]"), "")

fun resolve(choices: List<Choice>, courses: List<Course>): List<ResolvedChoice> =
    choices.mapNotNull { choice ->
        val course = courses.firstOrNull { it.id == choice.courseID }
        val option = course?.options?.firstOrNull { it.id == choice.optionID }
        if (course != null && option != null) ResolvedChoice(course, option) else null
    }

fun events(choices: List<ResolvedChoice>, week: LocalDate): List<CourseEvent> =
    choices.flatMap { entry ->
        entry.option.meetings.map { meeting ->
            CourseEvent(entry.course, entry.option, meeting, week.plusDays(dayOffset(meeting.weekday)))
        }
    }.sortedBy { it.start }

fun InputStream.readBounded(maximum: Int): ByteArray = InputSafety.readBounded(this, maximum)
fun requireSafeJSON(text: String) {
    InputSafety.requireSafeJSON(text)
}

// Replaces letters commonly misread by OCR in the first three characters of the course number.
fun ocrCourseCode(subject: String, number: String): String {
    // Example: subject cs with number o2la gives CS 021A, since only the first three characters
    // are remapped.
    val cleanedDigits = number.uppercase(Locale.ROOT).take(3).map { when (it) {
        'I', 'L' -> '1'
        'O' -> '0'
        else -> it
    } }.joinToString("")
    return subject.uppercase(Locale.ROOT) + " " + cleanedDigits + number.uppercase(Locale.ROOT).drop(3)
}
