package middle.clicker.swatplan.data

import java.time.LocalDate
import org.json.JSONObject

data class Course(
    val subjectCode: String,
    val code: String,
    val title: String,
    val department: String,
    val accent: String,
    val options: List<CourseOption>,
) {
    /**
     * Joins code and title, so courses sharing a code but differing in title get distinct ids.
     */
    val id: String get() = "$code|$title"
    // Half-term courses only meet within their own date range; "Fall II" is checked first since it also contains "Fall I".
    fun active(day: LocalDate): Boolean = when {
        // Bounds are inclusive; October 10–18 falls in neither range, so half-term courses are
        // inactive then.
        title.contains("Fall II", ignoreCase = true) -> day >= LocalDate.of(2026, 10, 19) && day <= LocalDate.of(2026, 12, 9)
        title.contains("Fall I", ignoreCase = true) -> day >= LocalDate.of(2026, 8, 31) && day <= LocalDate.of(2026, 10, 9)
        else -> true
    }
    companion object {
        fun from(j: JSONObject) = Course(
            j.getString("subjectCode"), j.getString("code"), j.getString("title"),
            j.getString("department"), j.getString("accent"), j.getJSONArray("options").objects().map(CourseOption::from),
        )
    }
}
