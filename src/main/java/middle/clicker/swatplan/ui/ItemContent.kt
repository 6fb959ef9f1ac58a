package middle.clicker.swatplan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import middle.clicker.swatplan.data.CourseEvent
import middle.clicker.swatplan.data.PlannerStore
import middle.clicker.swatplan.data.Todo
import middle.clicker.swatplan.data.timeText

// One row of the schedule timeline: a course event card or a todo card.
@Composable
internal fun LazyItemScope.ItemContent(
    index: Int,
    items: List<TimelineEntry>,
    store: PlannerStore,
    onCourse: (CourseEvent) -> Unit,
    onTask: (Todo) -> Unit
) {
    // Throws if index is outside items, so the caller must pass a valid position.
    val entry = items[index]
    if (entry.event != null) {
        val event = entry.event
        // Passes true as the fallback value for the dimInactive flag.
        val dimInactive = store.bool("dimInactive", true)
        val click = remember(onCourse, entry) { { onCourse(entry.event) } }
        EventCard(event, dimInactive, click)
    } else {
        val todo = entry.todo ?: return
        val click = remember(onTask, todo) { { onTask(todo) } }
        PlannerCard(onClick = click) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Icon(
                    contentDescription = null, imageVector =
                        Icons.Rounded.CheckCircleOutline, tint = MaterialTheme.colorScheme.primary
                )
                Column {
                    Text(text = todo.title, style = MaterialTheme.typography.titleMedium)
                    val text = if (todo.startMinutes != null) {
                        "${timeText(todo.startMinutes)}–${timeText(todo.endMinutes!!)}"
                    } else "Due today"
                    Text(
                        text = text,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}
