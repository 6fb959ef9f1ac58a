/*
 * Keeps a field-by-field, time-stamped history of a planner snapshot so two copies can be merged
 * without losing edits on either side. capture splits a snapshot JSON into records keyed by
 * escaped paths (one per list item, gradebook map entry and gradebook meta object), compares them
 * with the live records in canonical form, and gives every changed field or deletion one shared
 * Stamp. snapshot rebuilds the JSON from the live records, and merged combines two documents
 * record by record so the field with the higher stamp wins. json, encoded and decode carry the
 * document through a versioned JSON form, and decode checks paths, stamp ranges and item ids. New
 * stamps take the larger of latestTick + 1 and the current time, so they rise within a document
 * even if the device clock runs behind.
 */
package middle.clicker.swatplan.sync

import middle.clicker.swatplan.data.InputSafety
import middle.clicker.swatplan.data.jsonArray
import middle.clicker.swatplan.data.objects
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * The map is changed in place by capture and promoteBaseline, while copy and merged return new
 * documents.
 */
class SyncDocument(
    private val records: MutableMap<String, Record> = mutableMapOf(),
) {
    /**
     * Highest tick among all modified, deleted and field stamps, or 0 for an empty document; new
     * stamps are placed above it.
     */
    val latestTick: Long
        get() = records.values
            .flatMap { listOf(it.modified.tick, it.deleted?.tick ?: 0L) + it.fields.values.map { field -> field.stamp.tick } }
            .maxOrNull() ?: 0L

    /**
     * Deep copy by a JSON round trip; Int.MAX_VALUE lifts the size limit, but decode's other
     * checks still run.
     */
    fun copy(): SyncDocument = decode(json().toString(), Int.MAX_VALUE)

    fun json(): JSONObject {
        val entries = JSONObject()
        for ((key, value) in records) entries.put(key, value.json())
        return JSONObject().put("formatVersion", 1).put("records", entries)
    }

    fun encoded(): ByteArray =
        json().toString().toByteArray(Charsets.UTF_8).also {
            // Throws IllegalArgumentException when the UTF-8 form is over MAX_BYTES (900,000)
            // bytes.
            require(it.size <= MAX_BYTES) { "Sync history exceeds the 900 KB limit. Export a local backup." }
        }

    fun merged(other: SyncDocument): SyncDocument {
        val result = copy().records
        for ((key, value) in other.records) {
            // Records found only in other get their own fields map, so later captures on the
            // result do not change other.
            result[key] = result[key]?.merge(value) ?: value.copy(fields = value.fields.toMutableMap())
        }
        return SyncDocument(result)
    }

    // Re-stamps fields captured as baseline (tick 0) so they take part in merges.
    fun promoteBaseline(device: String) {
        // One stamp for every promoted field, above every stamp already in the document.
        val stamp = Stamp(maxOf(latestTick + 1, System.currentTimeMillis()), device)
        records.values.filter { it.alive && it.fields.values.any { field -> field.stamp.tick == 0L } }.forEach { record ->
            for (key in record.fields.keys.toList()) {
                val field = record.fields.getValue(key)
                if (field.stamp.tick == 0L) record.fields[key] = field.copy(stamp = stamp)
            }
            // Raising modified keeps the record at least as new as its promoted fields.
            record.modified = maxOf(record.modified, stamp)
        }
    }

    fun capture(snapshot: JSONObject, device: String, baseline: Boolean = false) {
        val incoming = flatten(snapshot)
        val current = records.filterValues { it.alive }
        // Canonical strings ignore key order and forms such as 2 versus 2.0, so only real edits
        // count; values() leaves out null fields.
        val changed = (incoming.keys + current.keys).filter { canonical(incoming[it]) != canonical(current[it]?.values()) }
        // Returning early keeps the clock still when the same snapshot is captured again.
        if (changed.isEmpty()) return
        // Keeps latestTick + 1 below the limit that Stamp.from accepts.
        require(latestTick < Long.MAX_VALUE - 2) { "Invalid sync clock" }
        // A baseline stamp has tick 0, so it loses every field conflict against a real stamp.
        val stamp = Stamp(if (baseline) 0L else maxOf(latestTick + 1, System.currentTimeMillis()), device)

        for (path in changed) {
            val next = incoming[path]
            if (next == null) {
                // Paths in changed without an incoming value come from the live records, so the
                // record exists; a real stamp lies above its modified stamp, which makes it dead.
                records[path]?.deleted = stamp
            } else {
                // A dead record at this path is reused: raising modified above its deleted stamp
                // revives it, and only fields that differ from its old values are re-stamped.
                val record = records[path] ?: Record(fields = mutableMapOf(), created = stamp, modified = stamp)
                // Keys missing from the new value are kept as null-valued fields, so a removal
                // carries a stamp and wins merges like any edit.
                val keys = next.keys().asSequence().toSet() + record.fields.keys
                for (key in keys) {
                    val value = next.opt(key).takeUnless { it == JSONObject.NULL }
                    if (canonical(value) == canonical(record.fields[key]?.value)) continue
                    record.fields[key] = Field(value, stamp)
                }
                // A baseline stamp (tick 0) never lowers modified below the record's real stamps.
                record.modified = maxOf(record.modified, stamp)
                records[path] = record
            }
        }
    }

    fun snapshot(): JSONObject {
        val alive = records.filterValues(Record::alive)
        val output = JSONObject()
        // savedSchedule is stored wrapped under "value" and unwrapped here.
        alive["savedSchedule"]?.values()?.opt("value")?.let { output.put("savedSchedule", it) }

        for (root in LIST_KEYS) {
            output.put(root, snapshotItems(alive, root, "items"))
        }

        for (root in GRADE_KEYS) {
            // A gradebook is emitted only when at least one live record sits under its root.
            val fields = alive.filterKeys { parts(it).first() == root }
            if (fields.isEmpty()) continue
            // A gradebook with no live meta record starts from an empty object; "_exists" only
            // marks the meta record and is dropped.
            val meta = alive[path(root, "meta")]?.values() ?: JSONObject()
            meta.remove("_exists")
            for (field in GRADE_LISTS) meta.put(field, snapshotItems(alive, root, field))
            for (field in GRADE_MAPS) {
                val dictionary = JSONObject()
                for ((key, record) in fields) {
                    val segments = parts(key)
                    // Only three-segment paths under this map field are entries; the third segment
                    // is the key, and entries whose value is null are left out.
                    if (segments.size == 3 && segments[1] == field) {
                        record.values().opt("value")?.let { dictionary.put(segments[2], it) }
                    }
                }
                meta.put(field, dictionary)
            }
            output.put(root, meta)
        }
        return output
    }

    private fun snapshotItems(alive: Map<String, Record>, root: String, field: String): JSONArray {
        // Sorting by created stamp and then by path gives the same item order on every device.
        val sorted = alive.filterKeys { parts(it).take(2) == listOf(root, field) }
            .entries
            .sortedWith(compareBy<Map.Entry<String, Record>>({ it.value.created }, { it.key }))
        return jsonArray(sorted.map { unpack(it.value.values()) })
    }

    /**
     * Stamps order by tick, then by device string: Stamp(5, "a") < Stamp(5, "b") < Stamp(6, "a").
     */
    data class Stamp(val tick: Long, val device: String) : Comparable<Stamp> {
        override fun compareTo(other: Stamp): Int = if (tick == other.tick) device.compareTo(other.device) else tick.compareTo(other.tick)
        fun json() = JSONObject().put("tick", tick).put("device", device)
        companion object {
            // Accepts ticks from 0 through Long.MAX_VALUE - 2 and throws for anything else.
            fun from(j: JSONObject) = Stamp(j.getLong("tick"), j.getString("device")).also { require(it.tick in 0 until Long.MAX_VALUE - 1) { "Invalid sync clock" } }
        }
    }

    data class Field(val value: Any?, val stamp: Stamp) {
        fun json() = JSONObject().put("value", value).put("stamp", stamp.json())
        /**
         * At equal stamps a null value (a removal) beats a non-null one, and two non-null values
         * fall back to the larger canonical string, so both sides pick the same winner whatever
         * the merge order.
         */
        fun wins(other: Field): Boolean = if (stamp != other.stamp) stamp > other.stamp
            else if (value == null) other.value != null
            else other.value != null && canonical(value).compareTo(canonical(other.value)) > 0
    }

    data class Record(val fields: MutableMap<String, Field>, var created: Stamp, var modified: Stamp, var deleted: Stamp? = null) {
        /**
         * Alive when never deleted or when modified is strictly newer than deleted.
         */
        val alive: Boolean get() = deleted?.let { modified > it } != false
        fun values(): JSONObject = JSONObject().apply {
            for ((key, field) in fields) field.value?.let { put(key, it) }
        }
        fun json(): JSONObject = JSONObject()
            .put("fields", JSONObject().apply { for ((key, field) in fields) put(key, field.json()) })
            .put("created", created.json()).put("modified", modified.json()).put("deleted", deleted?.json())
        fun merge(other: Record): Record {
            val merged = fields.toMutableMap()
            // Other's field is taken when this record lacks the key or other's field wins; a full
            // tie keeps this one.
            for ((key, field) in other.fields) if (merged[key]?.let { field.wins(it) } != false) merged[key] = field
            // Keeps the earliest created stamp and the latest modified and deleted stamps.
            return Record(merged, minOf(created, other.created), maxOf(modified, other.modified), listOfNotNull(deleted, other.deleted).maxOrNull())
        }
    }

    companion object {
        const val MAX_BYTES = 900_000
        val LIST_KEYS = listOf("todoItems", "todoTags", "classTimeExclusions")
        val GRADE_KEYS = listOf("cs35Gradebook", "math27Gradebook", "econ001Gradebook", "philosophy001TGradebook")
        val GRADE_LISTS = listOf("labScores", "homeworkScores", "problemSetScores")
        val GRADE_MAPS = listOf("standardStates", "assessmentScores")

        fun decode(text: String, maximumBytes: Int = MAX_BYTES): SyncDocument {
            // Size is checked before parsing; copy passes Int.MAX_VALUE to skip this limit.
            require(text.toByteArray().size <= maximumBytes) { "Sync history exceeds 900 KB" }
            InputSafety.requireSafeJSON(text)
            val json = JSONObject(text)
            require(json.getInt("formatVersion") == 1) { "Update SwatPlan to read this sync format" }
            val rawRecords = json.getJSONObject("records")
            val records = mutableMapOf<String, Record>()
            for (path in rawRecords.keys()) {
                val segments = parts(path)
                // A path must have at most three segments, start at a known root and re-encode to
                // the same text, so each record has a single spelling.
                require(segments.size <= 3 && (LIST_KEYS + GRADE_KEYS + "savedSchedule").contains(segments[0]) &&
                    path == path(*segments.toTypedArray())) { "Invalid sync path" }

                val rawRecord = rawRecords.getJSONObject(path)
                val created = Stamp.from(rawRecord.getJSONObject("created"))
                val modified = Stamp.from(rawRecord.getJSONObject("modified"))
                val deleted = rawRecord.optJSONObject("deleted")?.let(Stamp::from)
                // No field stamp or created stamp may be newer than the record's modified stamp.
                require(created.tick <= modified.tick)

                val fields = mutableMapOf<String, Field>()
                val values = rawRecord.getJSONObject("fields")
                for (key in values.keys()) {
                    val rawField = values.getJSONObject(key)
                    val stamp = Stamp.from(rawField.getJSONObject("stamp"))
                    require(stamp.tick <= modified.tick)
                    fields[key] = Field(rawField.opt("value").takeUnless { it == JSONObject.NULL }, stamp)
                }
                val record = Record(fields, created, modified, deleted)

                when {
                    segments[0] == "savedSchedule" -> require(segments.size == 1)
                    segments[0] in LIST_KEYS -> {
                        require(segments.size == 3 && segments[1] == "items")
                        // Throws for a malformed id; the item's stored id, lowercased, must equal
                        // the path segment.
                        UUID.fromString(segments[2])
                        require(record.values().getString("id").lowercase() == segments[2])
                    }
                    else -> {
                        val validGrade = (segments.size == 2 && segments[1] == "meta") ||
                            (segments.size == 3 && GRADE_MAPS.contains(segments[1])) ||
                            (segments.size == 3 && GRADE_LISTS.contains(segments[1]) &&
                                runCatching {
                                    UUID.fromString(segments[2])
                                    record.values().getString("id").lowercase() == segments[2]
                                }.getOrDefault(false))
                        require(validGrade)
                    }
                }

                // Packed groups must be JSON objects that hold only their listed keys; a group on
                // any other root, such as "_completion" under classTimeExclusions, reaches error()
                // and throws IllegalStateException.
                for (field in listOf("_time", "_completion")) {
                    val packed = record.values().opt(field) ?: continue
                    val allowed = when (segments[0] to field) {
                        "todoItems" to "_time", "classTimeExclusions" to "_time" -> setOf("startMinutes", "endMinutes")
                        "todoItems" to "_completion" -> setOf("isCompleted", "completedAt")
                        else -> error("Invalid sync field group")
                    }
                    require(packed is JSONObject && packed.keys().asSequence().all(allowed::contains)) {
                        "Invalid sync field group"
                    }
                }
                records[path] = record
            }
            return SyncDocument(records)
        }

        // Splits a snapshot into one record per list item, map entry and gradebook meta object.
        private fun flatten(snapshot: JSONObject): Map<String, JSONObject> {
            val output = mutableMapOf<String, JSONObject>()
            snapshot.opt("savedSchedule")?.let { output["savedSchedule"] = JSONObject().put("value", it) }

            for (root in LIST_KEYS) snapshot.optJSONArray(root)?.objects()?.forEach {
                // Ids must parse as UUIDs; paths use the lowercase form, so two items whose ids
                // differ only in case are rejected as duplicates.
                val id = it.getString("id").also(UUID::fromString)
                val path = path(root, "items", id.lowercase())
                require(path !in output) { "Duplicate sync ID" }
                output[path] = pack(it, root)
            }

            for (root in GRADE_KEYS) {
                val value = snapshot.optJSONObject(root) ?: continue
                // The string round trip copies the gradebook, so the removals below leave the
                // caller's snapshot unchanged.
                val meta = JSONObject(value.toString())
                for (field in GRADE_LISTS) {
                    meta.remove(field).let { it as? JSONArray }?.objects()?.forEach { item ->
                        val id = item.getString("id").also(UUID::fromString)
                        val path = path(root, field, id.lowercase())
                        require(path !in output)
                        output[path] = item
                    }
                }
                for (field in GRADE_MAPS) {
                    meta.remove(field).let { it as? JSONObject }?.let { dictionary ->
                        for (key in dictionary.keys()) output[path(root, field, key)] = JSONObject().put("value", dictionary.get(key))
                    }
                }
                // The "_exists" marker gives even an empty gradebook a meta record, so dropping
                // the gradebook later shows up as a deletion.
                output[path(root, "meta")] = meta.put("_exists", true)
            }
            return output
        }

        // Groups fields that must change together so they merge as one value.
        private fun pack(value: JSONObject, root: String): JSONObject {
            val packed = JSONObject(value.toString())
            val groups = when (root) {
                "todoItems" -> mapOf("_time" to listOf("startMinutes", "endMinutes"), "_completion" to listOf("isCompleted", "completedAt"))
                "classTimeExclusions" -> mapOf("_time" to listOf("startMinutes", "endMinutes"))
                else -> emptyMap()
            }
            for ((name, keys) in groups) {
                val group = JSONObject()
                keys.forEach { key -> packed.remove(key)?.let { group.put(key, it) } }
                // A group is added only when at least one of its keys is present.
                if (group.length() > 0) packed.put(name, group)
            }
            return packed
        }

        /**
         * Moves each group's keys back to the top level of a copy, reversing pack.
         */
        private fun unpack(value: JSONObject): JSONObject {
            val unpacked = JSONObject(value.toString())
            for (name in listOf("_time", "_completion")) {
                (unpacked.remove(name) as? JSONObject)?.let { group ->
                    for (key in group.keys()) unpacked.put(key, group.get(key))
                }
            }
            return unpacked
        }

        // Joins segments with '/', escaping '~' as "~0" and '/' as "~1".
        fun path(vararg parts: String) = parts.joinToString("/") { it.replace("~", "~0").replace("/", "~1") }
        /**
         * Reverses path: "a~1b/c" gives ["a/b", "c"].
         */
        fun parts(path: String) = path.split('/').map { it.replace("~1", "/").replace("~0", "~") }
        /**
         * Builds a string that is the same for equal JSON values: object keys are sorted, a
         * trailing ".0" is dropped from numbers, and '/' in strings is escaped.
         */
        fun canonical(value: Any?): String = when (value) {
            null, JSONObject.NULL -> "null"
            is JSONObject -> value.keys().asSequence().sorted().joinToString(",", "{", "}") { JSONObject.quote(it) + ":" + canonical(value.get(it)) }
            is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.get(it)) }
            is String -> JSONObject.quote(value).replace("/", "\\/")
            is Number -> value.toString().removeSuffix(".0")
            else -> value.toString()
        }
    }
}
