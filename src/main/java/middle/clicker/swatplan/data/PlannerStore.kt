/*
 * Keeps the planner in one JSON root that is read once from planner.json, exposed through getters
 * that return fresh copies, and replaced only by commit after an atomic write succeeds. The init
 * block loads catalog data from bundled assets before it parses and validates the saved file.
 * Every change goes through commit. updatePlanner copies the planner, applies a transform,
 * validates the result and records it in a copied SyncDocument ledger before commit writes it. If
 * the file or its ledger can't be read, readable is cleared and commit refuses writes until
 * restorePlanner or reset sets it again.
 */
package middle.clicker.swatplan.data

import android.content.Context
import android.util.AtomicFile
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.time.Instant
import java.util.UUID
import middle.clicker.swatplan.sync.SyncDocument
import org.json.JSONArray
import org.json.JSONObject

class PlannerStore(val context: Context) {
    val courses: List<Course>
    val ratings: List<Rating>
    val lookup: RatingLookup
    val standards: List<JSONObject>
    /**
     * AtomicFile writes to a separate file and swaps it in on finishWrite, so a failed save leaves
     * the previous planner.json intact.
     */
    private val file = AtomicFile(File(context.filesDir, "planner.json"))
    private var root: JSONObject
    /**
     * The snapshot and settings getters read revision, so Compose code that uses them recomposes
     * after each commit increments it.
     */
    var revision by mutableIntStateOf(0)
        private set
    var lastError by mutableStateOf<String?>(null)
        private set
    /**
     * This is false after a parse or validation failure at startup, and commit then throws instead
     * of overwriting the kept file.
     */
    private var readable = true
    val device: String
    var document: SyncDocument
        private set
    var onSaved: (() -> Unit)? = null

    init {
        courses = JSONArray(context.assets.open("courses.json").bufferedReader().use { it.readText() }).objects().map(Course::from)
        ratings = JSONArray(context.assets.open("professor_ratings.json").bufferedReader().use { it.readText() }).objects().map { Rating(it.getInt("id"), it.getString("name"), it.getDouble("rating"), it.getInt("ratingCount")) }
        lookup = RatingLookup(ratings)
        standards = JSONArray(context.assets.open("cs35_standards.json").bufferedReader().use { it.readText() }).objects()
        // A missing file starts an empty root. A file that exists but fails to parse sets readable
        // to false and is left untouched on disk.
        root = if (!file.baseFile.exists()) JSONObject() else try {
            file.openRead().bufferedReader().use { JSONObject(it.readText()) }
        } catch (error: Exception) {
            readable = false
            lastError = "Saved planner could not be read. The original file has been kept. Restore a backup or reset data in Settings."
            JSONObject()
        }
        // The device id is stored in root, so once a commit writes it, later launches reuse it
        // instead of calling newID again.
        device = root.optString("device", newID())
        // On first run the planner starts with empty task and tag lists and the default blocked
        // class times.
        val raw = root.optJSONObject("planner") ?: JSONObject().put("todoItems", JSONArray()).put("todoTags", JSONArray()).put("classTimeExclusions", jsonArray(BlockedTime.defaults().map(BlockedTime::json)))
        root.put("planner", raw).put("device", device)
        document = try {
            validateSnapshot(raw)
            // Without a stored ledger, a new SyncDocument captures the current planner as its
            // starting state.
            root.optJSONObject("ledger")?.let { SyncDocument.decode(it.toString(), Int.MAX_VALUE) }
                ?: SyncDocument().also { it.capture(raw, device, true) }
        } catch (error: Exception) {
            readable = false
            lastError = "Saved planner or sync history is invalid. The original file has been kept; restore a backup or reset data in Settings."
            // Only the in-memory planner is emptied; the file on disk keeps its contents because
            // commit refuses to write while readable is false.
            root.put("planner", JSONObject().put("todoItems", JSONArray()).put("todoTags", JSONArray()).put("classTimeExclusions", JSONArray()))
            SyncDocument()
        }
    }

    /**
     * The toString round-trip gives a deep copy, so callers can change the result without touching
     * root.
     */
    val snapshot: JSONObject get() { revision; return JSONObject(root.getJSONObject("planner").toString()) }
    val settings: JSONObject get() { revision; return JSONObject((root.optJSONObject("settings") ?: JSONObject()).toString()) }
    /**
     * A stored choice without courseID or optionID throws here.
     */
    val choices: List<Choice> get() = snapshot.optJSONObject("savedSchedule")?.optJSONArray("choices")?.objects()?.map { Choice(it.getString("courseID"), it.getString("optionID")) }.orEmpty()
    val resolved: List<ResolvedChoice> get() = resolve(choices, courses)
    val todos: List<Todo> get() = snapshot.optJSONArray("todoItems")?.objects()?.map(Todo::from).orEmpty()
    val tags: List<TodoTag> get() = snapshot.optJSONArray("todoTags")?.objects()?.map(TodoTag::from).orEmpty()
    val blocks: List<BlockedTime> get() = snapshot.optJSONArray("classTimeExclusions")?.objects()?.map(BlockedTime::from).orEmpty()
    fun bool(key: String, default: Boolean = false) = settings.optBoolean(key, default)
    fun number(key: String, default: Int) = settings.optInt(key, default)
    fun text(key: String, default: String = ""): String = settings.optString(key, default)

    /**
     * Times are minutes after midnight, as in validateSnapshot's 0..1439 range. The defaults make
     * morning 8:00 to 12:00 and afternoon 12:00 to 17:00.
     */
    fun ranking() = Ranking(
        bool("ranksScheduleOptions", true),
        settings.optDouble("balanceWeight", 1.0),
        settings.optDouble("professorWeight", 1.0),
        text("preferredTime", "none"),
        settings.optDouble("timeWeight", 1.0),
        number("morningStart", 480), number("morningEnd", 720),
        number("afternoonStart", 720), number("afternoonEnd", 1020),
        bool("penalizeLow", false), settings.optDouble("lowThreshold", 3.0)
    )

    fun updatePlanner(transform: (JSONObject) -> Unit) {
        commit {
            val planner = JSONObject(it.getJSONObject("planner").toString())
            transform(planner)
            validateSnapshot(planner)
            // The ledger is captured on a copy, so document changes only after commit's write
            // succeeds.
            val next = document.copy().also { value -> value.capture(planner, device) }
            it.put("planner", planner).put("ledger", next.json())
        }
    }

    fun saveChoices(choices: List<Choice>) = updatePlanner { planner -> planner.put("savedSchedule", JSONObject().put("choices", jsonArray(choices.map(Choice::json)))) }
    fun saveTodos(todos: List<Todo>) = updatePlanner { planner -> planner.put("todoItems", jsonArray(todos.map(Todo::json))) }
    fun saveTags(tags: List<TodoTag>) = updatePlanner { planner -> planner.put("todoTags", jsonArray(tags.map(TodoTag::json))) }
    fun saveBlocks(blocks: List<BlockedTime>) = updatePlanner { planner -> planner.put("classTimeExclusions", jsonArray(blocks.map(BlockedTime::json))) }
    fun saveTodo(todo: Todo) {
        val list = todos.toMutableList().apply { val i = indexOfFirst { it.id == todo.id }; if (i < 0) add(todo) else set(i, todo) }
        updatePlanner { planner ->
            planner.put("todoItems", jsonArray(list.map(Todo::json)))
            // Tags named by the task that don't exist yet are created, cycling through the palette.
            val known = tags.toMutableList()
            // Names are matched case-insensitively, so "Work" doesn't duplicate "work". With two
            // known tags a new tag gets "green", and the sixth tag wraps back to "coral".
            for (name in todo.tags) if (known.none { it.name.equals(name, true) }) known.add(TodoTag(name = name, color = listOf("coral", "blue", "green", "gold", "plum")[known.size % 5]))
            planner.put("todoTags", jsonArray(known.map(TodoTag::json)))
        }
    }
    fun grade(key: String): JSONObject = snapshot.optJSONObject(key) ?: JSONObject()
    /**
     * The book passed in is changed in place by the lastUpdated stamp.
     */
    fun saveGrade(key: String, book: JSONObject) = updatePlanner { it.put(key, book.put("lastUpdated", swiftDate(Instant.now()))) }
    /**
     * A CS 35 standard's status is kept in the gradebook's standardStates map under the standard's
     * id, and saved like any grade; a failure goes to onError.
     */
    fun saveStandardProgress(key: String, progress: JSONObject, onError: (Exception) -> Unit) {
        try {
            val book = grade(key)
            val states = book.optJSONObject("standardStates") ?: JSONObject()
            // The integer standardID becomes the string key. A missing field, an invalid planner
            // or a failed write is caught and passed to onError.
            saveGrade(key, book.put("standardStates", states.put(progress.getInt("standardID").toString(), progress.getString("status"))))
        } catch (error: Exception) { onError(error) }
    }
    /**
     * The settings change is not captured in the ledger.
     */
    fun setSetting(key: String, value: Any) = commit { it.put("settings", settings.put(key, value)) }
    /**
     * The merged ledger's snapshot is validated first, so an invalid merge throws before anything
     * is written.
     */
    fun accept(merged: SyncDocument) {
        val planner = merged.snapshot()
        validateSnapshot(planner)
        commit { it.put("planner", planner).put("ledger", merged.json()) }
    }
    /**
     * The planner is validated before readable is forced to true, which lets commit overwrite an
     * unreadable file. If the update fails, the previous flag is put back.
     */
    fun restorePlanner(planner: JSONObject) {
        validateSnapshot(planner)
        val wasReadable = readable
        readable = true
        try {
            updatePlanner { target ->
                target.keys().asSequence().toList().forEach { key -> target.remove(key) }
                planner.keys().forEach { key -> target.put(key, planner.get(key)) }
            }
        } catch (error: Exception) { readable = wasReadable; throw error }
    }
    /**
     * Unlike first run, the reset planner has no default blocked times. Settings are cleared as
     * well.
     */
    fun reset() {
        readable = true
        commit {
            val empty = JSONObject().put("todoItems", JSONArray()).put("todoTags", JSONArray()).put("classTimeExclusions", JSONArray())
            // The empty planner is recorded in the ledger, so sync sees the wipe as a change.
            val ledger = document.copy().also { value -> value.capture(empty, device) }
            it.put("planner", empty).put("ledger", ledger.json()).put("settings", JSONObject())
        }
    }

    /**
     * The order matters: bytes are written first, and root, document and revision change only
     * after finishWrite succeeds.
     */
    private fun commit(update: (JSONObject) -> Unit) {
        if (!readable) throw IllegalStateException(lastError ?: "Saved data could not be read")
        val next = JSONObject(root.toString())
        update(next)
        // The ledger is decoded again from the committed JSON. If next has no ledger, the current
        // document is kept.
        val nextDocument = next.optJSONObject("ledger")?.let { SyncDocument.decode(it.toString(), Int.MAX_VALUE) } ?: document
        val bytes = next.toString().toByteArray()
        val stream = file.startWrite()
        try { stream.write(bytes); file.finishWrite(stream) }
        catch (error: Exception) { file.failWrite(stream); throw error }
        root = next
        document = nextDocument
        revision++
        lastError = null
        onSaved?.invoke()
    }

    fun validateSnapshot(p: JSONObject) {
        fun uniqueIDs(items: List<JSONObject>) {
            // Each id must survive a UUID parse and round-trip case-insensitively. The ids are
            // lowercased so two ids that differ only in case count as duplicates.
            val ids = items.map { it.getString("id").also { value -> require(UUID.fromString(value).toString().equals(value, true)) { "Invalid item ID" } }.lowercase() }
            require(ids.distinct().size == ids.size) { "Duplicate item IDs" }
        }
        for (key in SyncDocument.LIST_KEYS) require(!p.has(key) || p.opt(key) is JSONArray) { "Invalid planner list" }
        for (key in SyncDocument.GRADE_KEYS + "savedSchedule") require(!p.has(key) || p.opt(key) is JSONObject) { "Invalid planner object" }
        p.optJSONArray("todoItems")?.objects()?.also { raw ->
            uniqueIDs(raw)
            raw.forEach { value ->
                val start = value.intOrNull("startMinutes")
                val end = value.intOrNull("endMinutes")
                // Either both times are absent or both are set with start < end. For example, 1380
                // to 1440 passes, while 600 with no end or 700 to 700 fails.
                require((start == null && end == null) || (start != null && end != null && start in 0..1439 && end in 1..1440 && start < end)) { "Invalid task time" }
                Todo.from(value) }
        }
        p.optJSONArray("todoTags")?.objects()?.also { raw -> uniqueIDs(raw); raw.map(TodoTag::from).forEach { require(it.name.isNotBlank()) { "Tag name is empty" } } }
        p.optJSONArray("classTimeExclusions")?.objects()?.also { raw -> uniqueIDs(raw); raw.map(BlockedTime::from) }
        p.optJSONObject("savedSchedule")?.also { saved ->
            val raw = saved.getJSONArray("choices").objects().map { Choice(it.getString("courseID"), it.getString("optionID")) }
            // resolve must return one entry per choice, so a course or option missing from the
            // catalog fails the check.
            require(resolve(raw, courses).size == raw.size) { "A synced timetable uses a course missing from this catalog. Update SwatPlan first." }
            require(raw.map(Choice::courseID).distinct().size == raw.size) { "Timetable repeats a course" }
        }
        // Each gradebook in Grades.courses is checked only when the planner has an entry under its
        // key.
        for (course in Grades.courses) p.optJSONObject(course.key)?.also { entry ->
            course.listKey?.let { key -> entry.optJSONArray(key)?.objects()?.also { raw ->
                uniqueIDs(raw); require(raw.all { item -> item.getString("name").isNotBlank() && item.getDouble("percentage") in 0.0..100.0 }) } }
            // The timestamp is parsed only so a malformed lastUpdated throws.
            entry.instant("lastUpdated")
            entry.optJSONObject("assessmentScores")?.let { scores -> scores.keys().forEach { key -> require(scores.getDouble(key) in 0.0..100.0) } }
            entry.doubleOrNull("participationPercentage")?.let { require(it in 0.0..100.0) }
        }
    }
}
