package middle.clicker.swatplan.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.EditCalendar
import androidx.compose.material.icons.rounded.EventAvailable
import androidx.compose.material.icons.rounded.PictureAsPdf
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import middle.clicker.swatplan.data.CourseEvent
import middle.clicker.swatplan.data.PlannerStore
import middle.clicker.swatplan.data.ResolvedChoice
import middle.clicker.swatplan.data.Todo
import middle.clicker.swatplan.data.events
import middle.clicker.swatplan.data.monday
import middle.clicker.swatplan.data.timeText
import middle.clicker.swatplan.platform.Sharing

/**
 * The Schedule tab: one day of the current week as a timeline of its class meetings and the tasks
 * due that day, with buttons to redo the timetable and to share it as a PDF.
 */
@Composable
fun ScheduleScreen(store: PlannerStore, onSettings: () -> Unit, onEditSchedule: () -> Unit, onInspect: (ResolvedChoice) -> Unit, onEditTodo: (Todo) -> Unit, onError: (String) -> Unit) {
    val context = LocalContext.current
    val today = LocalDate.now()
    // The chosen day is kept as ISO text, so it survives configuration changes.
    var selected by rememberSaveable { mutableStateOf(today.toString()) }
    val day = LocalDate.parse(selected)
    // The seven days of this week, today first and the others from Monday on.
    val week = (0L..6L).map { monday(today).plusDays(it) }.sortedBy { it != today }
    val dimInactive = store.bool("dimInactive", true)
    // The day's class meetings and every task due that day, in minute order. A task without a
    // time counts as midnight, so it leads the day. With dimming off, a half-term course outside
    // its dates is hidden instead of dimmed.
    val entries = (
        events(store.resolved, monday(day))
            .filter { it.day == day && (dimInactive || it.course.active(day)) }
            .map { TimelineEntry(it.meeting.startMinutes, event = it) } +
            store.todos.filter { it.dueDay == day }.map { TimelineEntry(it.startMinutes ?: 0, todo = it) }
        ).sortedWith(MinuteComparator())
    Column(Modifier.fillMaxSize()) {
        PageHeader("Schedule", day.format(DateTimeFormatter.ofPattern("EEEE, MMMM d"))) {
            IconButton(onEditSchedule) { Icon(Icons.Rounded.EditCalendar, "Redo timetable") }
            IconButton({
                // Building or handing on the PDF can fail (no app to share with, a full cache);
                // the failure is reported instead of closing the app.
                try {
                    Sharing.pdf(context, store.resolved)
                } catch (e: Exception) {
                    onError(e.message ?: "Could not share the timetable")
                }
            }) { Icon(Icons.Rounded.PictureAsPdf, "Share PDF") }
            IconButton(onSettings) { Icon(Icons.Rounded.Settings, "Settings") }
        }
        ChoiceChips(week.map { it.toString() to if (it == today) "Today" else it.format(DateTimeFormatter.ofPattern("EEE")) }, selected) { selected = it }
        if (entries.isEmpty()) {
            EmptyState(Icons.Rounded.EventAvailable, "Nothing on this day", "No classes meet and no tasks are due.", "Redo timetable", onEditSchedule)
        } else {
            LazyColumn(contentPadding = PaddingValues(vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                items(entries.size) { index ->
                    ItemContent(index, entries, store, { event: CourseEvent -> onInspect(ResolvedChoice(event.course, event.option)) }, onEditTodo)
                }
            }
        }
    }
}

/** One class meeting: the course's code and title, its time and room, marked in its accent colour. */
@Composable
fun EventCard(event: CourseEvent, dimInactive: Boolean, onClick: () -> Unit) {
    val colour = accent(event.course.accent)
    // A half-term course does not meet outside its dates, so its card is faded then.
    Box(Modifier.alpha(if (dimInactive && !event.course.active(event.day)) 0.4f else 1f)) {
        PlannerCard(onClick) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.width(5.dp).height(52.dp).background(colour, RoundedCornerShape(3.dp)))
                Column {
                    Text(event.course.code, color = colour, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Text(event.course.title, style = MaterialTheme.typography.bodyMedium)
                    Text(
                        "${timeText(event.meeting.startMinutes)}–${timeText(event.meeting.endMinutes)} · ${event.meeting.location}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}

/**
 * A course of the timetable: its section, instructors with their ratings, meetings and open
 * tasks. "Add task" hands the course id up, so the task editor opens with the course chosen.
 */
@Composable
fun CourseDetails(store: PlannerStore, choice: ResolvedChoice, onClose: () -> Unit, onAddTask: (String) -> Unit) {
    val course = choice.course
    val option = choice.option
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        PageHeader(course.code, course.title, onClose)
        Text(course.department, color = accent(course.accent), style = MaterialTheme.typography.titleSmall)
        PlannerCard {
            Eyebrow("Section ${option.sectionLabel}")
            Text(option.instructor, style = MaterialTheme.typography.titleMedium)
            // One line per instructor the lookup parses from the section, in the listed order;
            // one decimal, as in the timetable options, so 4.26 shows as 4.3/5.
            store.lookup.find(option.instructor).forEach { rating ->
                Text(
                    rating?.let { String.format("%s · %.1f/5 from %d ratings", it.name, it.rating, it.ratingCount) } ?: "unrated",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
        PlannerCard {
            Eyebrow("Meetings")
            option.meetings.forEach { Text("${it.summary} · ${it.location}", style = MaterialTheme.typography.bodyMedium) }
        }
        PlannerCard {
            Eyebrow("Open tasks")
            val open = store.todos.filter { it.courseID == course.id && !it.isCompleted }
            if (open.isEmpty()) Text("No open tasks", color = MaterialTheme.colorScheme.onSurfaceVariant)
            open.forEach { todo ->
                Text(todo.title, style = MaterialTheme.typography.titleSmall)
                Text(
                    todo.dueDay?.let { "Due $it" } ?: "No due date",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Button({ onAddTask(course.id) }, Modifier.fillMaxWidth()) { Text("Add task") }
        }
    }
}
