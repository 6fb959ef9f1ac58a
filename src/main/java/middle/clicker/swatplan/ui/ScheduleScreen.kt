package middle.clicker.swatplan.ui

import androidx.compose.runtime.Composable
import middle.clicker.swatplan.data.CourseEvent
import middle.clicker.swatplan.data.PlannerStore
import middle.clicker.swatplan.data.ResolvedChoice
import middle.clicker.swatplan.data.Todo

// Placeholder until the schedule issue lands.
@Composable
fun ScheduleScreen(store: PlannerStore, onSettings: () -> Unit, onEditSchedule: () -> Unit, onInspect: (ResolvedChoice) -> Unit, onEditTodo: (Todo) -> Unit, onError: (String) -> Unit) {}

@Composable
fun EventCard(event: CourseEvent, dimInactive: Boolean, onClick: () -> Unit) {}

@Composable
fun CourseDetails(store: PlannerStore, choice: ResolvedChoice, onClose: () -> Unit, onAddTask: (String) -> Unit) {}
