package middle.clicker.swatplan.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import middle.clicker.swatplan.data.PlannerStore
import middle.clicker.swatplan.data.Todo

// Placeholder until the tasks issue lands.
@Composable
fun TasksScreen(store: PlannerStore, onSettings: () -> Unit, onAdd: () -> Unit, onEdit: (Todo) -> Unit, onError: (String) -> Unit) {}

@Composable
internal fun taskCheckIcon(todo: Todo) {}

internal fun toggleCompletion(store: PlannerStore, todo: Todo, celebrated: MutableState<Boolean>, onError: (String) -> Unit) {}

internal fun rescheduleAction(store: PlannerStore, todo: Todo, onError: (String) -> Unit): () -> Unit = {}

@Composable
internal fun rescheduleLabel() {}

internal fun moveUpAction(todo: Todo, visible: List<Todo>, all: List<Todo>, store: PlannerStore, onError: (String) -> Unit): () -> Unit = {}

internal fun moveDownAction(todo: Todo, visible: List<Todo>, all: List<Todo>, store: PlannerStore, onError: (String) -> Unit): () -> Unit = {}

@Composable
internal fun moveUpIcon(todo: Todo) {}

@Composable
internal fun moveDownIcon(todo: Todo) {}

internal fun dragReorderHandler(pressY: MutableFloatState, todo: Todo, visible: List<Todo>, all: List<Todo>, store: PlannerStore, onError: (String) -> Unit): suspend PointerInputScope.() -> Unit = {}
