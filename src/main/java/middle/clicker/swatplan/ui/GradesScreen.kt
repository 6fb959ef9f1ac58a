/*
 * Shows and edits per-course grade records in a Compose screen. The selected course key picks both
 * a course definition from Grades.courses and its JSON gradebook from PlannerStore, and every
 * section below reads that one book. The summary card, cs35 target and standards sections, list
 * scores, assessment scores and math27 participation all open a single shared ScoreEditor dialog,
 * or write directly. Grade writes go through saveGrade, which edits a copy of the book and hands
 * it to store.saveGrade. Standard status changes go to store.saveStandardProgress instead.
 * Failures from both paths reach the caller through onError.
 */
package middle.clicker.swatplan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import middle.clicker.swatplan.data.Grades
import middle.clicker.swatplan.data.PlannerStore
import middle.clicker.swatplan.data.doubleOrNull
import middle.clicker.swatplan.data.jsonArray
import middle.clicker.swatplan.data.newID
import middle.clicker.swatplan.data.objects
import org.json.JSONObject

/**
 * Renders the screen for one PlannerStore. onError receives a message whenever a grade or standard
 * save throws or reports failure.
 */
@Composable
fun GradesScreen(
    store: PlannerStore,
    onError: (String) -> Unit
) {
    // rememberSaveable keeps the chosen course across recreation. The default key must exist in
    // Grades.courses, or the lookup below throws.
    var selected by rememberSaveable { mutableStateOf("cs35Gradebook") }
    // The open dialog's settings. Null means no dialog. It uses plain remember, so an open dialog
    // is not restored after recreation.
    var editor by remember { mutableStateOf<ScoreEditor?>(null) }
    // first throws NoSuchElementException when no course matches, so selected must only ever hold
    // keys taken from Grades.courses.
    val course = Grades.courses.first { it.key == selected }
    // The book is fetched from the store on every recomposition, so a save shows up here only once
    // the store returns the new data.
    val book = store.grade(selected)
    Column(
        modifier = Modifier.fillMaxSize()
    ) {
        // Each chip pairs a course key with its display code. Tapping one replaces selected, which
        // reselects course and book.
        ChoiceChips(
            Grades.courses.map { it.key to it.code },
            selected,
            { selected = it }
        )
        LazyColumn(
            contentPadding = PaddingValues(top = 10.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                PlannerCard {
                    Eyebrow(course.title)
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            Grades.letter(book, course),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.headlineLarge,
                            modifier = Modifier.weight(1f)
                        )
                        // The percentage estimate is omitted for the cs35 gradebook, which shows
                        // only the letter here.
                        if (selected != "cs35Gradebook") Text(
                            Grades.estimate(book, course)?.let {
                                "%.1f%%".format(it)
                            } ?: "No scores yet",
                            style = MaterialTheme.typography.titleLarge
                        )
                    }
                    Text(
                        course.description,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Text(
                        "Estimates use recorded work and the same grading rules as the iOS app.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            if (selected == "cs35Gradebook") item {
                PlannerCard {
                    // qualified returns a pair that is split into QQ and STAR counts. Both feed
                    // the progress bar and the missing-count text below.
                    val (qq, star) = Grades.qualified(book)
                    Text(
                        "$qq / 22 QQ · $star / 9 STAR",
                        style = MaterialTheme.typography.titleMedium
                    )
                    // Progress is the QQ count over 22. For example, 11 QQ gives 0.5, a
                    // half-filled bar.
                    LinearProgressIndicator(
                        progress = { qq / 22f },
                        modifier = Modifier.fillMaxWidth()
                    )
                    // Open state of the target menu, held only inside this card.
                    var targetMenu by remember { mutableStateOf(false) }
                    // Falls back to the second threshold when the stored letter is unknown
                    val target = Grades.thresholds.firstOrNull {
                        // When the book has no targetLetter key, optString yields "A", so the
                        // threshold whose letter is "A" is picked.
                        it.letter == book.optString("targetLetter", "A")
                    } ?: Grades.thresholds[1]
                    Box {
                        OutlinedButton({ targetMenu = true }) {
                            Text("Target: ${target.letter}")
                        }
                        // Choosing a letter writes it into a copy of the book via saveGrade, then
                        // closes the menu whether or not the save succeeded.
                        DropdownMenu(targetMenu, { targetMenu = false }) {
                            Grades.thresholds.forEach { t ->
                                DropdownMenuItem(
                                    text = { Text(t.letter) },
                                    onClick = {
                                        saveGrade(book, store, selected, onError) {
                                            it.put("targetLetter", t.letter)
                                        }
                                        targetMenu = false
                                    })
                            }
                        }
                    }
                    // Shortfalls are clamped at zero. Needing 18 QQ with 20 earned shows "Missing
                    // 0 QQ", not -2. The lab percentage is truncated by toInt, so 89.5 shows as
                    // 89.
                    Text(
                        "Target needs ${target.qq} QQ, ${target.star} STAR, and ${target.lab.toInt()}% in labs. " +
                            "Missing ${(target.qq - qq).coerceAtLeast(0)} QQ and " +
                            "${(target.star - star).coerceAtLeast(0)} STAR.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // Courses without a listKey get no list section. When listKey is set, listTitle is
            // force-unwrapped below and must be non-null.
            course.listKey?.let { field ->
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                course.listTitle!!,
                                style = MaterialTheme.typography.titleLarge
                            )
                            Text(
                                Grades.average(book, course)?.let {
                                    "Average: %.1f%%".format(it)
                                } ?: "No scores entered",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // A new list entry starts with no id, so saveScore assigns one with newID
                        // when it is saved.
                        TextButton(
                            onClick = {
                                editor = ScoreEditor(
                                    "Add ${course.listTitle!!.lowercase()} score",
                                    field,
                                    isList = true
                                )
                            }) { Text("Add Score") }
                    }
                }
                // IDs returned by dropped are drawn struck through below. Their scores still
                // appear in the list.
                val dropped = Grades.dropped(book, course)
                val scores = Grades.scores(book, course)
                // Rows are keyed by each entry's id. LazyColumn rejects duplicate keys, so ids
                // inside a list must be unique.
                items(scores, key = { it.getString("id") }) { score ->
                    PlannerCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(
                                    score.getString("name"),
                                    style = MaterialTheme.typography.titleMedium,
                                    textDecoration = if (
                                        score.getString("id") in dropped
                                    ) TextDecoration.LineThrough
                                    else TextDecoration.None
                                )
                                // An entry without a readable percentage is displayed as 0.0%.
                                Text(
                                    "%.1f%%".format(
                                        score.doubleOrNull("percentage") ?: 0.0
                                    ),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                        Row {
                            TextButton(
                                {
                                    // Editing passes the entry's id, name and percentage. Saving
                                    // then replaces the entry with that id instead of adding a
                                    // second one.
                                    editor = ScoreEditor(
                                        "Edit ${course.listTitle!!.lowercase()} score",
                                        field,
                                        score.getString("id"),
                                        score.getString("name"),
                                        score.doubleOrNull("percentage"),
                                        true
                                    )
                                }) { Text("Edit") }
                        }
                    }
                }
            }
            // Assessment rows have no explicit key, so Compose tracks them by position in
            // course.assessments.
            items(course.assessments) { assessment ->
                PlannerCard {
                    Text(
                        assessment.title,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // The assessment's weight, in percent.
                    Text(
                        "${assessment.weight}%",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Scores live in the nested assessmentScores object under each assessment key.
                    // A missing object or key gives null, which shows as "No score entered".
                    val score = book.optJSONObject("assessmentScores")
                        ?.doubleOrNull(assessment.key)
                    Text(
                        score?.let { "%.1f%%".format(it) }
                            ?: "No score entered",
                        color = MaterialTheme.colorScheme.primary
                    )
                    Row {
                        TextButton(
                            {
                                // Passing the current score as value pre-fills the field. It also
                                // shows the Clear Score button only when a score exists.
                                editor = ScoreEditor(
                                    assessment.title,
                                    assessment.key,
                                    value = score
                                )
                            }) {
                            Text(if (score == null) "Score" else "Edit")
                        }
                    }
                }
            }
            // Participation appears only for math27. Its field name is special-cased in saveScore
            // to be stored at the top level of the book, not in assessmentScores.
            if (selected == "math27Gradebook") item {
                PlannerCard(onClick = {
                    editor = ScoreEditor(
                        "Participation extra credit",
                        "participationPercentage",
                        value = book.doubleOrNull("participationPercentage")
                    )
                }) {
                    Text(
                        "Participation (up to +3 points)",
                        style = MaterialTheme.typography.titleMedium
                    )
                    Text(
                        book.doubleOrNull("participationPercentage")
                            ?.let {
                                "%.1f%% participation".format(it)
                            }
                            ?: "Add participation percentage",
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            }
            // Standards and their status menus appear only for the cs35 gradebook. The list comes
            // from store.standards, keyed by each standard's integer id.
            if (selected == "cs35Gradebook") {
                item { Text("Standards") }
                items(
                    store.standards,
                    key = { it.getInt("id") }) { s ->
                    PlannerCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(
                                    s.getString("title"),
                                    style = MaterialTheme.typography.titleMedium
                                )
                                if (s.getString("description").isNotBlank()) {
                                    Text(
                                        s.getString("description"),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        maxLines = 2
                                    )
                                }
                            }
                            // The current status is looked up by passing the book and a stub
                            // object that carries only the standard's id.
                            NamedMenu(
                                listOf("Not reviewed", "In progress", "Competent", "Proficient"),
                                Grades.statusName(
                                    book, JSONObject()
                                        .put(
                                            "id", s.getInt("id")
                                        )
                                )
                            ) {
                                // The chosen label is mapped to its stored token. Any label not
                                // matched, including "Not reviewed", becomes "notReviewed". A
                                // timestamp from isoNow goes with it.
                                store.saveStandardProgress(
                                    selected,
                                    JSONObject()
                                        .put("standardID", s.getInt("id"))
                                        .put(
                                            "status",
                                            when (it) {
                                                "In progress" -> "inProgress"
                                                "Competent" -> "competent"
                                                "Proficient" -> "proficient"
                                                else -> "notReviewed"
                                            }
                                        ).put("updatedAtISO", isoNow())
                                ) {
                                    // Called when saveStandardProgress reports a failure. A null
                                    // exception message falls back to fixed text.
                                    onError(
                                        it.message
                                            ?: "Could not save standard"
                                    )
                                }
                            }
                        }
                    }
                }
                item {
                    Text(
                        "All 42 remaining course standards are available in the interactive roadmap.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
    // The dialog is shown whenever editor is non-null. Every close path sets editor back to null.
    editor?.let { config ->
        var name by remember(config) { mutableStateOf(config.name) }
        var value by remember(config) {
            // The existing value is shown through Double.toString, so 87.5 appears as "87.5" and a
            // missing value as an empty field.
            mutableStateOf(config.value?.toString().orEmpty())
        }
        var error by remember(config) { mutableStateOf<String?>(null) }
        AlertDialog(
            onDismissRequest = { editor = null },
            confirmButton = {
                TextButton(
                    {
                        // Save validates first. On bad input only the error text is set and the
                        // dialog stays open. Otherwise the grade is written and done clears
                        // editor.
                        saveScore(
                            config,
                            name,
                            value,
                            { error = it },
                            book,
                            store,
                            selected,
                            onError
                        ) { editor = null }
                    }) { Text("Save") }
            },
            dismissButton = {
                TextButton({ editor = null }) { Text("Cancel") }
            },
            title = { Text(config.title) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The name field appears only for list entries. Assessment and participation
                    // scores are identified by their field alone.
                    if (config.isList) OutlinedTextField(
                        name,
                        onValueChange = { name = it },
                        label = { Text("Name") })
                    OutlinedTextField(
                        value,
                        onValueChange = { value = it },
                        label = { Text("Percentage") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                    )
                    error?.let {
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                    // Shown only when the editor was opened with an existing value, such as an
                    // already scored assessment or a list entry that has a percentage.
                    if (config.value != null) TextButton(
                        {
                            // clear = true skips validation, so whatever text is in the fields
                            // does not block removing the score.
                            saveScore(
                                config,
                                name,
                                value,
                                { error = it },
                                book,
                                store,
                                selected,
                                onError,
                                clear = true
                            ) { editor = null }
                        }) { Text("Clear Score") }
                }
            }
        )
    }
}

/**
 * Applies edit to a copy of the book, then saves that copy for the course. The copy is made by
 * serialising and reparsing the JSON, so the book in memory is not mutated here. Any exception
 * from the edit or from store.saveGrade is caught and reported through onError, never rethrown.
 */
private fun saveGrade(
    book: JSONObject, store: PlannerStore, course: String,
    onError: (String) -> Unit, edit: (JSONObject) -> Unit
) {
    runCatching {
        JSONObject(book.toString()).also(edit).let {
            store.saveGrade(course, it)
        }
    }.onFailure { onError(it.message ?: "Could not save grade") }
}

// Validates the dialog input, then writes or clears the score and closes the dialog
private fun saveScore(
    config: ScoreEditor,
    name: String,
    value: String,
    error: (String?) -> Unit,
    book: JSONObject,
    store: PlannerStore,
    course: String,
    onError: (String) -> Unit,
    clear: Boolean = false,
    done: () -> Unit
) {
    val number = value.toDoubleOrNull()
    // && binds tighter than ||, so the blank-name test applies only to list entries. For example,
    // "101" fails the range check, and "50" with a blank list name fails the name check.
    if (!clear && (number == null || !number.isFinite() || number !in 0.0..100.0 || config.isList && name.isBlank())) {
        // error returns Unit, so this returns early without saving and without calling done.
        return error("Enter a name and a percentage from 0 to 100.")
    }
    saveGrade(book, store, course, onError) { b ->
        if (config.isList) {
            // Drops any entry whose id matches config.id. For a new entry config.id is null and
            // optString never returns null, so nothing is removed. Edited entries are re-added at
            // the end of the list.
            val items = (b.optJSONArray(config.field)?.objects() ?: emptyList()).filter {
                it.optString("id") != config.id
            }.toMutableList()
            // In this branch number is non-null and within 0 to 100, because the validation above
            // returned early otherwise.
            if (!clear) items.add(
                JSONObject().put("id", config.id ?: newID())
                    .put("name", name.trim()).put("percentage", number)
            )
            // The list is always rewritten as a whole array, so clearing the last entry stores an
            // empty array, not removing the field.
            b.put(config.field, jsonArray(items))
        } else if (config.field == "participationPercentage") {
            if (clear) b.remove(config.field) else b.put(
                config.field,
                number
            )
        } else {
            // A missing assessmentScores object is created fresh. The scores object is then
            // modified and put back onto the copied book.
            val scores = b.optJSONObject("assessmentScores") ?: JSONObject()
            if (clear) scores.remove(config.field)
            else scores.put(config.field, number)
            b.put("assessmentScores", scores)
        }
    }
    // Runs after saveGrade returns, whether the save succeeded or its failure went to onError, so
    // the dialog closes in both cases.
    done()
}
