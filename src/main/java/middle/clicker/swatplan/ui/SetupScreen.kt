/*
 * Drives course setup for a semester timetable through a string mode: "choose" offers three ways
 * in, "build", "manual" and "review" show a searchable course list bound to the selected sections,
 * "building" runs the solver off the main thread, and "results" lists the candidates it found.
 * Selection, query, department and results come from the caller's SetupState rather than local
 * remember calls, so they outlive each mode switch inside this composable. Screenshot import goes
 * through a document picker into importScreenshot, with a reading flag that swaps the body for a
 * spinner. Manual saves first check meetings against each other and against Settings blocks, and
 * ask for confirmation on any conflict.
 */
package middle.clicker.swatplan.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.EditCalendar
import androidx.compose.material.icons.rounded.EventBusy
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import middle.clicker.swatplan.data.Candidate
import middle.clicker.swatplan.data.Choice
import middle.clicker.swatplan.data.Course
import middle.clicker.swatplan.data.PlannerStore
import middle.clicker.swatplan.data.ResolvedChoice
import middle.clicker.swatplan.data.SearchResult
import middle.clicker.swatplan.data.resolve

/**
 * Renders one screen whose body depends entirely on mode, and changes screens only by calling
 * onMode. In "choose" mode onCancel is passed as the header's back action; every other mode gets
 * an action that returns to "choose" instead.
 */
@Composable
fun SetupScreen(
    store: PlannerStore,
    state: SetupState,
    mode: String,
    onMode: (String) -> Unit,
    onCancel: (() -> Unit)?,
    onSaved: (List<Choice>) -> Unit,
    onSettings: () -> Unit,
    onError: (String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Maps course id to a string that becomes the second field of each Choice; presence of a key
    // is what marks a course as selected.
    val selected = state.selectedState
    val query = state.queryState
    val department = state.departmentState
    val candidates = state.resultState
    // Local flags: confirm opens the conflict dialog at the bottom; reading is handed to
    // importScreenshot and, while true, hides every mode behind a progress indicator.
    val confirm = remember { mutableStateOf(false) }
    val reading = remember { mutableStateOf(false) }
        // OpenDocument yields a null uri when the picker is dismissed, in which case nothing
        // happens.
        val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            // Runs in the composition's scope, so the import is cancelled if this screen leaves
            // composition.
            scope.launch {
                importScreenshot(context, uri, store, onMode, onError, reading, selected)
            }
        }
    }

    // Keyed on mode, so the effect restarts on every mode change and is cancelled when mode leaves
    // "building". Inputs are read on the main thread, the solver runs on Dispatchers.Default, and
    // only after its result is stored does the mode flip to "results", so that branch sees the
    // fresh value.
    LaunchedEffect(mode) {
        if (mode == "building") {
            // Keeps store order, not selection order; selected ids with no matching course are
            // silently dropped.
            val picked = store.courses.filter { selected.value.containsKey(it.id) }
            val blocks = store.blocks
            val ranking = store.ranking()
            candidates.value = withContext(Dispatchers.Default) {
                solveSchedule(picked, blocks, ranking, store)
            }
            onMode("results")
        }
    }

    Column(Modifier.fillMaxSize()) {
        // Titles for the modes not listed here, such as "manual" and "review", fall to the else
        // branch.
        PageHeader(when (mode) {
            "building" -> "Finding your week"
            "choose" -> "SwatPlan"
            "build" -> "Choose your courses"
            "results" -> "Your possibilities"
            else -> "Your registered sections"
        }, if (mode == "choose") "A little structure. More room for life." else "Fall 2026 · Swarthmore College", if (mode == "choose") onCancel else { { onMode("choose") } }) {
            IconButton(onClick = onSettings) { Icon(Icons.Rounded.Settings, "Settings") }
        }
        // This check comes before the mode switch, so the spinner wins over any mode while a
        // screenshot is read or a search runs.
        if (reading.value || mode == "building") {
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator()
                Spacer(Modifier.height(20.dp))
                Text(if (reading.value) "Reading your timetable on this device…" else "Checking sections, meetings, and preferences…")
            }
        } else when (mode) {
            "choose" -> Column(Modifier.verticalScroll(rememberScrollState()).padding(top = 30.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Eyebrow("Make room for a good semester")
                Text("Start with your week.", style = MaterialTheme.typography.headlineLarge)
                Text("Build a schedule that works for you, or bring in the one you already have.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(10.dp))
                ActionRow(Icons.Rounded.AutoAwesome, "Build a timetable", "Choose courses. Find compatible sections.") { onMode("build") }
                ActionRow(Icons.Rounded.EditCalendar, "Enter my timetable", "Select the exact sections you registered for.") { onMode("manual") }
                // Accepts any image MIME type; the result arrives in the picker callback above.
                ActionRow(Icons.Rounded.AddPhotoAlternate, "Import a screenshot", "Recognize course codes on your device, then review sections.") { picker.launch(arrayOf("image/*")) }
                Text("Screenshot OCR uses Google ML Kit. Images and text stay on your device; the SDK sends usage and performance diagnostics to Google.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                PlannerCard { Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Eyebrow("How it works")
                    Text("We protect blocked times, preferred days, start/end limits, free days, and professor choices first.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                } }
            }
            "results" -> {
                val results = candidates.value
                // Both a search that never ran (null) and one that found nothing show the same
                // empty state, whose action returns to course selection.
                if (results == null || results.candidates.isEmpty()) {
                    EmptyState(Icons.Rounded.EventBusy, "No compatible timetable", "Try fewer courses or adjust your blocked times in Settings.", "Edit courses") { onMode("build") }
                } else {
                    // For example, 12 candidates from a capped search read "12 options · best
                    // results from a limited search".
                    Text(
                        "${results.candidates.size} options" + if (results.wasLimited) " · best results from a limited search" else "",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    LazyColumn(contentPadding = PaddingValues(vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                        candidateItems(results.candidates, store, onSaved, results)
                    }
                }
            }
            else -> {
                // Every mode except "build" edits registered sections directly
                val manual = mode != "build"
                if (mode == "review") {
                    Text("Review every section below. Screenshot recognition suggests sections and may need correction.", Modifier.padding(bottom = 10.dp), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
                }
                OutlinedTextField(query.value, { query.value = it }, modifier = Modifier.fillMaxWidth(), placeholder = { Text("Search by code, title, or professor") }, leadingIcon = { Icon(Icons.Rounded.Search, null) }, singleLine = true, shape = RoundedCornerShape(16.dp))
                // "All subjects" always comes first, followed by the distinct department codes in
                // sorted order; for courses in MATH, CPSC and MATH that gives All subjects, CPSC,
                // MATH.
                val departments = listOf("All subjects") + store.courses.map { it.department }.distinct().sorted()
                val menu = remember { mutableStateOf(false) }
                Box {
                    TextButton({ menu.value = true }) { Text(department.value); Icon(Icons.Rounded.ExpandMore, null) }
                    DropdownMenu(menu.value, { menu.value = false }) { departments.forEach { DropdownMenuItem(text = { Text(it) }, onClick = { department.value = it; menu.value = false }) } }
                }
                // Common subject names map to their department codes
                val aliases = mapOf("cs" to "CPSC", "computer science" to "CPSC", "math" to "MATH", "economics" to "ECON", "philosophy" to "PHIL", "statistics" to "STAT", "politics" to "POLS")
                // The alias lookup uses the whole trimmed, lowercased query, so "Computer Science"
                // becomes "CPSC" but "cs 21" is searched as typed.
                val normalized = query.value.trim().lowercase()
                val effectiveQuery = aliases[normalized] ?: query.value.trim()
                // A course must pass the department filter, must already be selected when
                // reviewing, and must contain every space-separated piece of the query, ignoring
                // case, somewhere in its code, title, department or comma-joined instructors. A
                // blank query splits to one empty piece, which matches every course.
                val filtered = store.courses.filter { course ->
                    (department.value == "All subjects" || course.department == department.value) && 
                    (mode != "review" || selected.value.containsKey(course.id)) && 
                    effectiveQuery.split(' ').all { piece -> (course.code + " " + course.title + " " + course.department + " " + course.options.joinToString { it.instructor }).contains(piece, ignoreCase = true) }
                }
                // The weight gives the list whatever height is left, which keeps the save button
                // below it on screen.
                LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    courseItems(filtered, selected, department, manual)
                }
                // In build mode this only switches to "building", which triggers the
                // LaunchedEffect above; the button stays disabled until at least one course is
                // selected.
                Button(onClick = {
                    if (manual) saveManual(store, onSaved, selected, confirm) else onMode("building")
                }, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), enabled = selected.value.isNotEmpty()) {
                    Text(if (manual) "Save ${selected.value.size} courses" else "Find timetables · ${selected.value.size} courses")
                }
            }
        }
    }
    // "Save anyway" passes choices built straight from the selection map without resolving them;
    // "Review" and dismissing both just close the dialog and leave the selection as it is.
    if (confirm.value) {
        AlertDialog({ confirm.value = false }, confirmButton = {
            TextButton({ confirm.value = false; onSaved(selected.value.map { Choice(it.key, it.value) }) }) { Text("Save anyway") }
        }, dismissButton = { TextButton({ confirm.value = false }) { Text("Review") } }, title = { Text("This timetable conflicts") }, text = { Text("At least one registered section overlaps another section or a block you added in Settings. Saving it will replace your current timetable.") })
    }
}

/**
 * Resolves the selection against store courses, then flattens every meeting of every chosen option
 * into one list. Each unordered pair is compared once: with three meetings the pairs are (0,1),
 * (0,2) and (1,2). Any pairwise overlap, or any meeting overlapping a Settings block, opens the
 * confirm dialog instead of saving; otherwise the resolved choices are saved through reference().
 */
private fun saveManual(store: PlannerStore, onSaved: (List<Choice>) -> Unit, selected: MutableState<Map<String, String>>, confirm: MutableState<Boolean>) {
    val choices = selected.value.map { Choice(it.key, it.value) }
    val resolved = resolve(choices, store.courses)
    val meetings = resolved.flatMap { it.option.meetings }
    val overlapping = meetings.indices.any { i -> ((i + 1) until meetings.size).any { j -> meetings[i].overlaps(meetings[j]) } }
    val blocked = meetings.any { meeting -> store.blocks.any { block -> block.overlaps(meeting) } }
    if (overlapping || blocked) confirm.value = true else onSaved(resolved.map { it.reference() })
}

/**
 * Keys by candidate id so item state follows each candidate when the list changes; every item also
 * receives the whole SearchResult.
 */
private fun LazyListScope.candidateItems(candidates: List<Candidate>, store: PlannerStore, onSaved: (List<Choice>) -> Unit, found: SearchResult) {
    items(candidates, key = { it.id }) { c -> CandidateItem(c, store, onSaved, found) }
}
/**
 * An empty list gets a single empty-state item whose action clears only the department filter,
 * leaving the search text unchanged.
 */
private fun LazyListScope.courseItems(courses: List<Course>, selected: MutableState<Map<String, String>>, department: MutableState<String>, manual: Boolean) {
    if (courses.isEmpty()) item { EmptyState(Icons.Rounded.SearchOff, "No courses match", "Try another code, department, or professor.", "Clear department") { department.value = "All subjects" } }
    items(courses, key = { it.id }) { course -> CourseItem(course, selected, manual) }
}

/**
 * Draws a Monday to Friday preview, with weekday values 2 to 6 mapped to labels through day-2.
 * Each meeting becomes a bar offset from minute 480 at 12 minutes per dp; a 600 to 675 meeting
 * sits 10 dp down and is 6.25 dp tall. Meetings starting before 480 are clamped to the top, and
 * bars are at least 4 dp tall.
 */
@Composable fun MiniWeek(choices: List<ResolvedChoice>) {
    Row(Modifier.fillMaxWidth().height(100.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
        listOf(2,3,4,5,6).forEach { day ->
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(listOf("Mon","Tue","Wed","Thu","Fri")[day-2], style = MaterialTheme.typography.labelSmall)
                Box(Modifier.fillMaxWidth().weight(1f).background(MaterialTheme.colorScheme.background, RoundedCornerShape(6.dp))) {
                    choices.forEach { choice ->
                        choice.option.meetings.filter { it.weekday == day }.forEach { m ->
                            Box(Modifier.fillMaxWidth().padding(horizontal = 2.dp).offset(y = (((m.startMinutes - 480).coerceAtLeast(0)) / 12f).dp).height((((m.endMinutes - m.startMinutes) / 12f).coerceAtLeast(4f)).dp).background(accent(choice.course.accent).copy(alpha = .7f), RoundedCornerShape(3.dp)))
                        }
                    }
                }
            }
        }
    }
}
