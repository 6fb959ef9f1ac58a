/*
 * Renders the content of one planner task card into a caller's column. The content is a row with a
 * completion toggle, the task's text details and, in manual ordering mode, a drag handle with move
 * up and move down buttons. Below the row come a reschedule button for open tasks that have a due
 * date, and a completion line for finished tasks. The class holds the task, the store, the error
 * callback and both the visible and the full task lists, and passes them to helper functions that
 * build the click and drag handlers. Each handler is kept with remember, keyed on the values it
 * captures, so it is rebuilt only when one of those values changes.
 */
package middle.clicker.swatplan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DragHandle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

import java.time.LocalDate
import java.time.ZoneId

import middle.clicker.swatplan.data.Course
import middle.clicker.swatplan.data.PlannerStore
import middle.clicker.swatplan.data.Todo
import middle.clicker.swatplan.data.dayAt
import middle.clicker.swatplan.data.timeText

/**
 * Holds every input at construction, so one instance draws one task against one snapshot of the
 * visible and full lists.
 */
internal class PlannerCardColumnContent(
    private val todo: Todo,
    private val onError: (String) -> Unit,
    private val store: PlannerStore,
    private val manual: Boolean,
    private val celebrated: MutableState<Boolean>,
    private val course: Course?,
    private val visible: List<Todo>,
    private val all: List<Todo>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Runs the body against the caller's scope, so the row, the reschedule button and the
        // completed line stack in the caller's column.
        with(scope) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            val checkToggle = remember(onError, store, todo) {
                {
                    toggleCompletion(store, todo, celebrated, onError)
                }
            }
            IconButton(
                onClick = checkToggle
            ) {
                taskCheckIcon(todo)
            }
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    todo.title,
                    style = MaterialTheme.typography.titleMedium,
                    textDecoration = if (todo.isCompleted) TextDecoration.LineThrough else TextDecoration.None
                )
                course?.let { linked ->
                    Text(
                        linked.code,
                        color = accent(linked.accent),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // A due day with no start minutes gives "Due " plus the day. With start minutes, "
                // · " and timeText of them are added. A null due day gives "No due date".
                val dueText = todo.dueDay?.let { when (val time = todo.startMinutes) {
                    null -> "Due $it"
                    else -> "Due $it · ${timeText(time)}"
                } } ?: "No due date"
                // Overdue open tasks are shown in the error colour
                val dueColor = if (!todo.isCompleted && todo.dueDay?.isBefore(LocalDate.now()) == true) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
                Text(dueText, color = dueColor, style = MaterialTheme.typography.bodySmall)
                if (todo.tags.isNotEmpty()) Text(
                    todo.tags.joinToString(" · "),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall
                )
                // The reminder instant is turned into local date and time in the system default
                // zone, and the 'T' between date and time becomes a space.
                if (todo.reminderDate != null && !todo.isCompleted) Text(
                    "Reminder ${
                        todo.reminderDate.atZone(ZoneId.systemDefault()).toLocalDateTime()
                            .toString().replace('T', ' ')
                    }",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Manual ordering: drag handle plus move up/down buttons
            if (manual) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    // Float state kept across recompositions and handed to the drag handler; it is
                    // not read anywhere else in this code.
                    val pressY = remember { mutableFloatStateOf(0f) }
                    // The drag handler is rebuilt when the lists, store, callback or task change,
                    // so it never acts on an old list snapshot.
                    val handle = remember(visible, all, onError, store, todo) {
                        dragReorderHandler(
                            pressY = pressY,
                            todo = todo,
                            visible = visible,
                            all = all,
                            store = store,
                            onError = onError
                        )
                    }
                    // The handler is the pointerInput block, keyed on the task id and the visible
                    // list, so the gesture restarts when either changes.
                    Icon(
                        Icons.Rounded.DragHandle, "Hold and drag to reorder", Modifier
                            .size(40.dp)
                            .pointerInput(todo.id, visible, handle))
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The move up action is built and remembered on the same keys as the drag
                        // handler.
                        val moveUp = remember(visible, all, onError, store, todo) {
                            moveUpAction(
                                todo = todo,
                                visible = visible,
                                all = all,
                                store = store,
                                onError = onError
                            )
                        }
                        IconButton(
                            moveUp, Modifier.size(32.dp)
                        ) {
                            moveUpIcon(todo)
                        }
                        // The move down action uses the same keys, so both buttons always act on
                        // the same lists.
                        val moveDown = remember(visible, all, onError, store, todo) {
                            moveDownAction(
                                todo = todo,
                                visible = visible,
                                all = all,
                                store = store,
                                onError = onError
                            )
                        }
                        IconButton(
                            moveDown, Modifier.size(32.dp)
                        ) {
                            moveDownIcon(todo)
                        }
                    }
                }
            }
        }
        // Shown only while the task is open and dueDate is set. This check tests dueDate, not the
        // dueDay used for the due text above.
        if (!todo.isCompleted && todo.dueDate != null) {
            val reschedule = remember(store, todo, onError) {
                rescheduleAction(store, todo, onError)
            }
            TextButton(reschedule) {
                rescheduleLabel()
            }
        }
        // A completion time is shown only while the task is also marked completed, so a reopened
        // task that still has completedAt shows no line.
        todo.completedAt?.takeIf { todo.isCompleted }?.let {
            Text(
                "Completed ${dayAt(it)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        }
    }
}
