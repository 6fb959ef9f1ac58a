/*
 * Converts task lists to and from JSON and CSV text, and merges imported tasks into an existing
 * list. Export writes either every column or only the chosen optional field groups. The filtered
 * CSV export parses the full CSV output again and picks columns by position in headers. Import
 * treats text that starts with a bracket as JSON and anything else as CSV. CSV rows become
 * JSONObjects keyed by their lowercased headers, so both formats share record(). merge then drops
 * duplicates and gives new ids to tasks whose ids clash.
 */
package middle.clicker.swatplan.data

import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object TaskFiles {
    /**
     * The order here must match the order of values in the full exportCSV row, because the
     * filtered CSV export picks cells by index into this list.
     */
    private val headers = listOf(
        "id", "title", "is_completed", "course_id", "course_code", "course_title",
        "due_date", "start_time", "end_time", "completed_at", "tags", "reminder_date", "sort_order"
    )

    /**
     * The first value of each pair is the key that the filtered exports look for in fields, and
     * the second is its label.
     */
    val optionalExportFields = listOf(
        "course" to "Course details",
        "due" to "Due date",
        "times" to "Calendar times",
        "completed" to "Completion date",
        "tags" to "Tags",
        "reminder" to "Reminder date",
        "order" to "Manual position"
    )

    fun exportJSON(todos: List<Todo>): String = jsonArray(todos.map { it.json() }).toString(2)

    /**
     * Each task searches courses in turn. A task whose courseID matches no course gets empty
     * course columns. Every cell goes through quote, and rows are joined with CRLF.
     */
    fun exportCSV(todos: List<Todo>, courses: List<Course>): String =
        (listOf(headers.joinToString(",")) + todos.map { todo ->
            val course = courses.firstOrNull { it.id == todo.courseID }
            listOf(
                todo.id, todo.title, todo.isCompleted.toString(),
                todo.courseID.orEmpty(), course?.code.orEmpty(), course?.title.orEmpty(),
                todo.dueDay?.toString().orEmpty(),
                todo.startMinutes?.let { clockText(it) }.orEmpty(),
                todo.endMinutes?.let { clockText(it) }.orEmpty(),
                todo.completedAt?.toString().orEmpty(),
                todo.tags.joinToString("; "),
                todo.reminderDate?.toString().orEmpty(),
                todo.sortOrder?.toString().orEmpty()
            ).joinToString(",") { quote(it) }
        }).joinToString("\r\n")

    /**
     * id, title and isCompleted are always written. A null value, such as a missing course, leaves
     * its key out, because JSONObject.put with null removes the key.
     */
    fun exportJSON(todos: List<Todo>, courses: List<Course>, fields: Set<String>): String =
        jsonArray(todos.map { todo ->
            val course = courses.firstOrNull { it.id == todo.courseID }
            JSONObject().put("id", todo.id).put("title", todo.title).put("isCompleted", todo.isCompleted).apply {
                if ("course" in fields) put("courseID", todo.courseID)
                    .put("courseCode", course?.code).put("courseTitle", course?.title)
                if ("due" in fields) put("dueDate", todo.dueDay?.toString())
                if ("times" in fields) {
                    put("startTime", todo.startMinutes?.let { clockText(it) })
                    put("endTime", todo.endMinutes?.let { clockText(it) })
                }
                if ("completed" in fields) put("completedAt", todo.completedAt?.toString())
                if ("tags" in fields) put("tags", jsonArray(todo.tags))
                if ("reminder" in fields) put("reminderDate", todo.reminderDate?.toString())
                if ("order" in fields) put("sortOrder", todo.sortOrder)
            }
        }).toString(2)

    /**
     * The three base columns are always kept, whatever fields holds.
     */
    fun exportCSV(todos: List<Todo>, courses: List<Course>, fields: Set<String>): String {
        val selected = buildSet {
            addAll(listOf("id", "title", "is_completed"))
            if ("course" in fields) addAll(listOf("course_id", "course_code", "course_title"))
            if ("due" in fields) add("due_date")
            if ("times" in fields) addAll(listOf("start_time", "end_time"))
            if ("completed" in fields) add("completed_at")
            if ("tags" in fields) add("tags")
            if ("reminder" in fields) add("reminder_date")
            if ("order" in fields) add("sort_order")
        }
        // Indexes follow the order of headers. For example, fields {"due"} gives 0, 1, 2, 6. Cells
        // were already prefixed by quote in the full export, so the apostrophe survives the
        // reparse.
        val indexes = headers.indices.filter { headers[it] in selected }
        // Re-parse the full export and keep only the selected columns
        return csvRows(exportCSV(todos, courses)).joinToString("\r\n") { row ->
            indexes.joinToString(",") { "\"${row[it].replace("\"", "\"\"")}\"" }
        }
    }

    fun import(text: String, courses: List<Course>): List<Todo> {
        // The limit counts UTF-8 bytes, not characters.
        require(text.toByteArray(Charsets.UTF_8).size <= 5_000_000) { "Task file exceeds 5 MB" }
        // Removing the byte order mark lets the bracket test see the first real character.
        val trimmed = text.trim().removePrefix("\uFEFF")
        require(trimmed.isNotEmpty()) { "The selected file is empty" }
        if (trimmed.startsWith("[")) InputSafety.requireSafeJSON(trimmed)
        return if (trimmed.startsWith("[")) {
            val array = JSONArray(trimmed)
            array.objects().map { item ->
                // Records written by the export use string dates or export-only keys
                val exportedRecord = listOf("dueDate", "completedAt", "reminderDate")
                    .any { item.opt(it) is String } || listOf(
                    "startTime", "endTime", "courseCode", "courseTitle", "is_completed"
                ).any { item.has(it) }
                if (exportedRecord) record(item, courses) else Todo.from(item)
            }
        } else {
            val rows = csvRows(trimmed)
            // The file needs a header row plus at least one more row.
            require(rows.size > 1) { "No task rows found" }
            // Header names are trimmed and lowercased, so "Title " still matches "title".
            val clean = rows.first().map { it.trim().lowercase() }
            require(clean.distinct().size == clean.size) { "Duplicate CSV headers" }
            require("title" in clean) { "CSV needs a title column" }
            // Blank rows are skipped. Short rows are padded with empty strings, and cells beyond
            // the last header are ignored.
            rows.drop(1).filter { row -> row.any { it.isNotBlank() } }.map { row ->
                record(JSONObject().apply {
                    clean.forEachIndexed { index, column -> put(column, row.getOrElse(index) { "" }) }
                }, courses)
            }
        }
    }

    // First non-blank scalar value among the given keys
    private fun JSONObject.string(vararg keys: String): String? = keys.firstNotNullOfOrNull { key ->
        opt(key)?.takeIf { it is String || it is Number || it is Boolean }?.toString()?.takeIf(String::isNotBlank)
    }

    private fun record(j: JSONObject, courses: List<Course>): Todo {
        // An id is kept only if it parses as a UUID; otherwise the task gets a new id.
        val id = j.string("id")?.takeIf { runCatching { UUID.fromString(it) }.isSuccess } ?: newID()
        // The course is looked up by id first, then by code ignoring case. If neither matches, the
        // task has no course.
        val course = (j.string("course_id", "courseID")?.let { courseID ->
            courses.firstOrNull { it.id == courseID }
        } ?: j.string("course_code", "courseCode", "course")?.let { code ->
            courses.firstOrNull { it.code.equals(code, ignoreCase = true) }
        })
        // Tags come from a JSON array, or else from splitting a string on ';' or '|'. For example,
        // "a; b|c" gives a, b, c.
        val tags = j.optJSONArray("tags")?.strings()
            ?: j.string("tags")?.split(';', '|')?.map { it.trim() }?.filter(String::isNotEmpty) ?: emptyList()
        // Due dates must be ISO dates. A parse failure throws, which aborts the whole import.
        val dueDate = j.string("due_date", "dueDate", "due")?.let { dayInstant(LocalDate.parse(it)) }
        val startMinutes = j.string("start_time", "startTime")?.let { parseClock(it) }
        val endMinutes = j.string("end_time", "endTime")?.let { parseClock(it) }
        // Both times are kept only when both exist and start is earlier. Start 600 with end 540
        // drops both.
        val timedTodo = startMinutes != null && endMinutes != null && startMinutes < endMinutes
        // A missing or blank title throws and stops the import.
        val title = j.string("title") ?: error("Task title is empty")
        val completedAt = j.string("completed_at", "completedAt")?.let(Instant::parse)
        val reminderDate = j.string("reminder_date", "reminderDate")?.let(Instant::parse)
        listOfNotNull(dueDate, completedAt, reminderDate).forEach { InputSafety.requireSafeDate(it) }
        // Completion is true only for "true", "1" or "yes" in any case. Removing a leading
        // apostrophe undoes the prefix quote adds, so an exported "'-2.5" imports as -2.5.
        // Non-finite sort orders are dropped.
        return Todo(
            id, title, j.string("is_completed", "isCompleted", "completed")
                ?.lowercase() in listOf("true", "1", "yes"), course?.id, dueDate,
            if (timedTodo) startMinutes else null,
            if (timedTodo) endMinutes else null,
            completedAt, tags, reminderDate,
            j.string("sort_order", "sortOrder")?.removePrefix("'")
                ?.toDoubleOrNull()?.takeIf(Double::isFinite)
        )
    }

    fun merge(existing: List<Todo>, incoming: List<Todo>): Pair<List<Todo>, Int> {
        val ids = existing.mapTo(mutableSetOf(), Todo::id)
        // Seeding the set with existing keys, and relying on add returning false, also drops
        // incoming tasks that repeat each other.
        val duplicates = existing.mapTo(mutableSetOf(), Todo::duplicateKey)
        val additions = incoming.mapNotNull { todo ->
            if (!duplicates.add(todo.duplicateKey())) return@mapNotNull null
            // A non-duplicate task whose id is already taken keeps its content under a new id.
            if (ids.add(todo.id)) todo else todo.copy(id = newID())
        }
        // Returns the combined list and the number of tasks added.
        return existing + additions to additions.size
    }

    // Prefixes values that spreadsheets would treat as formulas
    private fun quote(value: String) =
        "\"${(if (value.trimStart().firstOrNull() in listOf('=', '+', '-', '@')) "'$value" else value).replace("\"", "\"\"")}\""

    fun csvRows(text: String): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        var row = mutableListOf<String>()
        val value = StringBuilder()
        var quoted = false
        var index = 0
        while (index < text.length) {
            val c = text[index]
            when {
                // Inside quotes, a doubled quote becomes one literal quote and both characters are
                // consumed.
                c == '"' && quoted && index + 1 < text.length && text[index + 1] == '"' -> {
                    value.append('"'); index++
                }
                // A lone quote switches quoted mode, even in the middle of a field.
                c == '"' -> quoted = !quoted
                c == ',' && !quoted -> {
                    row += value.toString(); value.setLength(0)
                }
                (c == '\r' || c == '\n') && !quoted -> {
                    // CR, LF or CRLF ends a row. An empty line yields a row with one empty cell.
                    row += value.toString(); value.setLength(0)
                    rows += row.toList(); row = mutableListOf()
                    // Skipping the LF after a CR keeps CRLF from producing an extra empty row.
                    if (c == '\r' && index + 1 < text.length && text[index + 1] == '\n') index++
                }
                else -> value.append(c)
            }
            index++
        }
        // A quote left open at the end of the text throws.
        require(!quoted) { "CSV contains an unclosed quote" }
        // A last row without a line ending is still added, while text that ends in a newline adds
        // no trailing empty row.
        if (value.isNotEmpty() || row.isNotEmpty()) {
            row += value.toString(); rows += row
        }
        return rows
    }
}
