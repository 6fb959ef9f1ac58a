/*
 * One weekly class meeting, given as a weekday and minute-of-day start and end, built from JSON by
 * from. It offers an overlap test and a display summary.
 */
package middle.clicker.swatplan.data

import org.json.JSONObject

data class Meeting(
    val weekday: Int,
    val startMinutes: Int,
    val endMinutes: Int,
    val sectionLabel: String,
    val location: String,
) {
    /**
     * Strict comparisons make back-to-back meetings, one ending at 600 and the next starting at
     * 600, not overlap.
     */
    fun overlaps(other: Meeting) =
        weekday == other.weekday && startMinutes < other.endMinutes && other.startMinutes < endMinutes

    /**
     * Index 0 is blank, so weekday 1 is Sun through 7 for Sat; a value outside 0–7 throws.
     */
    val summary get() = "${listOf("", "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")[weekday]} " +
        "${timeText(startMinutes)}–${timeText(endMinutes)}"

    companion object {
        fun from(j: JSONObject) = Meeting(
            j.getInt("weekday"), j.getInt("startMinutes"), j.getInt("endMinutes"),
            j.getString("sectionLabel"), j.getString("location"),
        )
    }
}
