/*
 * Models a task as an immutable value that round-trips through org.json: from validates and
 * normalizes input, json writes each field back, and extend and toggle return altered copies
 * instead of mutating. duplicateKey compares tasks by normalized title, course, due day and time
 * range.
 */
package middle.clicker.swatplan.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import org.json.JSONObject

data class Todo(
    val id: String = newID(),
    val title: String,
    val isCompleted: Boolean = false,
    val courseID: String? = null,
    val dueDate: Instant? = null,
    val startMinutes: Int? = null,
    val endMinutes: Int? = null,
    val completedAt: Instant? = null,
    val tags: List<String> = emptyList(),
    val reminderDate: Instant? = null,
    val sortOrder: Double? = null,
) {
    val dueDay: LocalDate? get() = dueDate?.let { dayAt(it) }

    fun json(): JSONObject = JSONObject()
        .put("id", id)
        .put("title", title)
        .put("isCompleted", isCompleted)
        .put("courseID", courseID)
        .put("dueDate", dueDate?.let(::swiftDate))
        .put("startMinutes", startMinutes)
        .put("endMinutes", endMinutes)
        .put("completedAt", completedAt?.let(::swiftDate))
        .put("tags", jsonArray(tags))
        .put("reminderDate", reminderDate?.let(::swiftDate))
        .put("sortOrder", sortOrder)

    /**
     * Adds one calendar day in the system time zone, so across a daylight-saving change the
     * instant moves 23 or 25 hours; null dates stay null.
     */
    fun extend(): Todo = copy(
        dueDate = dueDate?.let { it.atZone(ZoneId.systemDefault()).plusDays(1).toInstant() },
        reminderDate = reminderDate?.let { it.atZone(ZoneId.systemDefault()).plusDays(1).toInstant() },
    )

    /**
     * completedAt follows the old isCompleted: completing stamps now, reopening clears it.
     */
    fun toggle(): Todo = copy(
        isCompleted = !isCompleted,
        completedAt = if (isCompleted) null else Instant.now(),
    )

    /**
     * Trimmed, lowercased title makes "Read " and "read" collide; a null courseID keys like an
     * empty one.
     */
    fun duplicateKey(): String =
        "${title.trim().lowercase()}|${courseID.orEmpty()}|${dueDay}|$startMinutes|$endMinutes"

    companion object {
        fun from(j: JSONObject): Todo {
            val title = j.getString("title").trim()
            if (title.isEmpty()) throw IllegalArgumentException("Task title is empty")
            val start = j.intOrNull("startMinutes")
            val end = j.intOrNull("endMinutes")
            // A time range is kept only when both ends are valid minutes of the day in order.
            val hasTime = start != null && end != null &&
                    start in 0..1439 && end in 1..1440 && start < end
            return Todo(
                // The id must parse as a UUID; the original string is kept as is.
                id = j.optString("id", newID()).also { UUID.fromString(it) },
                title = title,
                isCompleted = j.optBoolean("isCompleted"),
                courseID = j.stringOrNull("courseID"),
                dueDate = j.instant("dueDate"),
                startMinutes = if (hasTime) start else null,
                endMinutes = if (hasTime) end else null,
                completedAt = j.instant("completedAt"),
                tags = j.optJSONArray("tags")
                    ?.strings().orEmpty()
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .distinctBy { it.lowercase() },
                reminderDate = j.instant("reminderDate"),
                sortOrder = j.doubleOrNull("sortOrder")?.takeIf { it.isFinite() },
            )
        }
    }
}
