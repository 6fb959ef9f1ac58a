/*
 * Describes a weekly block of minutes on given weekdays, tests meetings against it, and saves it
 * to JSON or loads it back with range checks.
 */
package middle.clicker.swatplan.data

import org.json.JSONObject

data class BlockedTime(
    val id: String = newID(),
    val label: String = "Blocked time",
    val weekdays: Set<Int>,
    val startMinutes: Int,
    val endMinutes: Int
) {
    /**
     * Ranges are half-open, so blocks that only touch don't clash: a block from 0 to 480 and a
     * meeting from 480 to 540 give 480 < 480, which is false.
     */
    fun overlaps(m: Meeting): Boolean =
        m.weekday in weekdays && startMinutes < m.endMinutes && m.startMinutes < endMinutes
    fun json() = JSONObject()
        .put("id", id).put("label", label)
        .put("weekdays", jsonArray(weekdays.sorted()))
        .put("startMinutes", startMinutes).put("endMinutes", endMinutes)

    companion object {
        fun from(j: JSONObject): BlockedTime {
            val days = j.getJSONArray("weekdays").let { a -> (0 until a.length()).map(a::getInt).toSet() }
            val start = j.getInt("startMinutes"); val end = j.getInt("endMinutes")
            // Days must be 1–7, start 0–1439, end 1–1440, and start before end; anything else
            // throws IllegalArgumentException.
            require(days.isNotEmpty() && days.all { it in 1..7 } &&
                start in 0..<1440 && end in 1..1440 && start < end) { "Invalid blocked time" }
            return BlockedTime(j.getString("id"), j.optString("label", "Blocked time"), days, start, end)
        }
        // Two sleep blocks on every day: midnight to 480 and 1320 to 1440.
        fun defaults() = listOf(
            BlockedTime("AF682C4A-A0F3-4F86-BFD4-C07028F08000", "Sleep", (1..7).toSet(), 0, 8 * 60),
            BlockedTime("AF682C4A-A0F3-4F86-BFD4-C07028F22000", "Sleep", (1..7).toSet(), 22 * 60, 24 * 60)
        )
    }
}
