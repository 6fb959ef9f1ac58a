package middle.clicker.swatplan.ui

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Celebration
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.CheckCircleOutline
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import middle.clicker.swatplan.data.PlannerStore
import middle.clicker.swatplan.data.Todo

// How far a drag must travel to move a task one place: about one card and the gap below it.
private val DRAG_ROW = 140.dp

/**
 * The Tasks tab. A Tasks / Grades choice sits under the header; Tasks lists open tasks, then
 * completed ones, each group by due date or, once the user picks manual order, by sortOrder.
 */
@Composable
fun TasksScreen(store: PlannerStore, onSettings: () -> Unit, onAdd: () -> Unit, onEdit: (Todo) -> Unit, onError: (String) -> Unit) {
    var section by rememberSaveable { mutableStateOf("tasks") }
    // Set when the last open task is completed, cleared when one is reopened.
    val celebrated = remember { mutableStateOf(false) }
    // The order is a setting, so a manual arrangement is still shown on the next launch.
    val manual = store.text("taskSortMode", "due") == "manual"
    val all = store.todos
    // Due date first (tasks without one last), then start time; manual order puts tasks that were
    // never placed after the placed ones, in due date order.
    val byDue = compareBy<Todo>({ it.dueDay == null }, { it.dueDay }, { it.startMinutes })
    val order = if (manual) compareBy<Todo>({ it.sortOrder == null }, { it.sortOrder }).then(byDue) else byDue
    val open = all.filter { !it.isCompleted }.sortedWith(order)
    val done = all.filter { it.isCompleted }.sortedWith(order)
    Column(Modifier.fillMaxSize()) {
        PageHeader(if (section == "tasks") "Tasks" else "Grades", if (section == "tasks") "${open.size} open · ${done.size} done" else "Fall 2026 estimates") {
            if (section == "tasks") {
                TaskFilesMenu(store, onError)
                IconButton(onAdd) { Icon(Icons.Rounded.Add, "Add task") }
            }
            IconButton(onSettings) { Icon(Icons.Rounded.Settings, "Settings") }
        }
        ChoiceChips(listOf("tasks" to "Tasks", "grades" to "Grades"), section) { section = it }
        if (section == "grades") {
            GradesScreen(store, onError)
            return@Column
        }
        ChoiceChips(listOf("due" to "By due date", "manual" to "Manual order"), if (manual) "manual" else "due") { mode ->
            try { store.setSetting("taskSortMode", mode) } catch (error: Exception) { onError(error.message ?: "Could not save changes") }
        }
        if (all.isEmpty()) {
            EmptyState(Icons.Rounded.CheckCircleOutline, "No tasks yet", "Add a task, or import a CSV or JSON file from the menu above.", "Add task", onAdd)
            return@Column
        }
        LazyColumn(contentPadding = PaddingValues(top = 10.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (celebrated.value && open.isEmpty()) item {
                PlannerCard {
                    Icon(Icons.Rounded.Celebration, null, tint = MaterialTheme.colorScheme.primary)
                    Text("All caught up!", style = MaterialTheme.typography.titleMedium)
                    Text("Every task is done. Enjoy the free time.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // Each group is its own visible list, so moves stay within open or completed tasks.
            fun LazyListScope.group(visible: List<Todo>) = items(visible, key = { it.id }) { todo ->
                val course = store.courses.firstOrNull { it.id == todo.courseID }
                PlannerCard(onClick = { onEdit(todo) }) {
                    PlannerCardColumnContent(todo, onError, store, manual, celebrated, course, visible, all)(this)
                }
            }
            group(open)
            if (done.isNotEmpty()) item { Eyebrow("Completed") }
            group(done)
        }
    }
}

@Composable
internal fun taskCheckIcon(todo: Todo) {
    if (todo.isCompleted) Icon(Icons.Rounded.CheckCircle, "Reopen ${todo.title}", tint = MaterialTheme.colorScheme.primary)
    else Icon(Icons.Rounded.RadioButtonUnchecked, "Complete ${todo.title}")
}

internal fun toggleCompletion(store: PlannerStore, todo: Todo, celebrated: MutableState<Boolean>, onError: (String) -> Unit) {
    try {
        val updated = todo.toggle()
        store.saveTodo(updated)
        celebrated.value = updated.isCompleted && store.todos.none { !it.isCompleted }
    } catch (error: Exception) {
        onError(error.message ?: "Could not save changes")
    }
}

internal fun rescheduleAction(store: PlannerStore, todo: Todo, onError: (String) -> Unit): () -> Unit = {
    try { store.saveTodo(todo.extend()) } catch (error: Exception) { onError(error.message ?: "Could not save changes") }
}

@Composable
internal fun rescheduleLabel() {
    Text("Move to next day")
}

internal fun moveUpAction(todo: Todo, visible: List<Todo>, all: List<Todo>, store: PlannerStore, onError: (String) -> Unit): () -> Unit =
    { reorder(todo, -1, visible, all, store, onError) }

internal fun moveDownAction(todo: Todo, visible: List<Todo>, all: List<Todo>, store: PlannerStore, onError: (String) -> Unit): () -> Unit =
    { reorder(todo, 1, visible, all, store, onError) }

@Composable
internal fun moveUpIcon(todo: Todo) {
    Icon(Icons.Rounded.KeyboardArrowUp, "Move ${todo.title} up")
}

@Composable
internal fun moveDownIcon(todo: Todo) {
    Icon(Icons.Rounded.KeyboardArrowDown, "Move ${todo.title} down")
}

/**
 * After a long press the handle can be dragged; when it is let go, the task moves one place per
 * DRAG_ROW travelled from the press position.
 */
internal fun dragReorderHandler(pressY: MutableFloatState, todo: Todo, visible: List<Todo>, all: List<Todo>, store: PlannerStore, onError: (String) -> Unit): suspend PointerInputScope.() -> Unit = {
    var lastY = 0f
    detectDragGesturesAfterLongPress(
        onDragStart = { pressY.floatValue = it.y; lastY = it.y },
        onDrag = { change, _ -> change.consume(); lastY = change.position.y },
        onDragEnd = { reorder(todo, ((lastY - pressY.floatValue) / DRAG_ROW.toPx()).roundToInt(), visible, all, store, onError) },
    )
}

// Moves the task by steps places within visible (stopping at either end) and saves every visible
// task's new position as its sortOrder; tasks outside visible keep theirs.
private fun reorder(todo: Todo, steps: Int, visible: List<Todo>, all: List<Todo>, store: PlannerStore, onError: (String) -> Unit) {
    val from = visible.indexOfFirst { it.id == todo.id }
    val to = (from + steps).coerceIn(0, visible.lastIndex)
    if (from < 0 || to == from) return
    val positions = visible.toMutableList().apply { add(to, removeAt(from)) }
        .mapIndexed { index, item -> item.id to index.toDouble() }.toMap()
    try {
        store.saveTodos(all.map { item -> positions[item.id]?.let { item.copy(sortOrder = it) } ?: item })
    } catch (error: Exception) {
        onError(error.message ?: "Could not save changes")
    }
}
