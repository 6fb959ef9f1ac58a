/*
 * Builds the app's root Compose screen. It creates one PlannerStore, a SyncCoordinator bound to
 * the composition's coroutine scope, and setup selection state, then routes between setup,
 * schedule, tasks, map, settings and course details using a few string-keyed state variables.
 * Navigation keys use rememberSaveable, while editor, inspected-course and error state use plain
 * remember and are lost on recreation. A DisposableEffect ties store saves and lifecycle
 * start/stop to syncing, reminders and the progress widget, and undoes that wiring on disposal.
 * Editor and setup writes go through safely, so their failures end up in the one error dialog
 * drawn above everything.
 */
package middle.clicker.swatplan.ui

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.CheckCircleOutline
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.launch
import middle.clicker.swatplan.data.PlannerStore
import middle.clicker.swatplan.data.ResolvedChoice
import middle.clicker.swatplan.data.Todo
import middle.clicker.swatplan.platform.ProgressWidget
import middle.clicker.swatplan.platform.Reminders
import middle.clicker.swatplan.sync.SyncCoordinator
import middle.clicker.swatplan.ui.theme.SwatplanTheme

@Composable
fun SwatPlanApp() {
    val context = LocalContext.current
    // Created once per composition and given the application context rather than the Activity
    // context.
    val store = remember { PlannerStore(context.applicationContext) }
    val coroutineScope = rememberCoroutineScope()
    // The coordinator gets the composition's scope, so coroutines launched on it are cancelled
    // when SwatPlanApp leaves composition.
    val syncCoordinator = remember { SyncCoordinator(store, coroutineScope) }
    val setupState = remember { SetupState(store.choices) }
    // These three string keys survive configuration changes. tab is compared against "Schedule",
    // "Tasks" and "Map"; destination against "planner" and "settings"; setup against "choose",
    // with other values set by SetupScreen.
    var tab by rememberSaveable { mutableStateOf("Schedule") }
    var destination by rememberSaveable { mutableStateOf("planner") }
    var setup by rememberSaveable { mutableStateOf("choose") }
    var editing by remember { mutableStateOf<Todo?>(null) }
    var addingTask by remember { mutableStateOf(false) }
    var taskCourseID by remember { mutableStateOf<String?>(null) }
    var inspectedCourse by remember { mutableStateOf<ResolvedChoice?>(null) }
    // Seeded from store.lastError, so an error the store recorded before this point is shown on
    // first composition.
    var error by remember { mutableStateOf<String?>(store.lastError) }
    var forceSetup by rememberSaveable { mutableStateOf(false) }

    // Runs a store write and reports any failure in the error dialog.
    fun safely(action: () -> Unit) {
        try {
            action()
        } catch (e: Exception) {
            // Exceptions without a message still produce a non-null text, so the dialog opens.
            error = e.message ?: "Could not save changes"
        }
    }

    val useDarkTheme = store.bool("appDarkMode")

    // SideEffect runs after every successful recomposition, so the system bar icon contrast
    // follows a change of the stored dark-mode flag.
    SideEffect {
        (context as? Activity)?.window?.let { window ->
            WindowCompat.getInsetsController(window, window.decorView).apply {
                // Light-appearance bars draw dark icons, which fits the light theme; dark mode
                // turns this off.
                isAppearanceLightStatusBars = !useDarkTheme
                isAppearanceLightNavigationBars = !useDarkTheme
            }
        }
    }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, so a different lifecycle owner disposes this wiring and installs it
    // again.
    DisposableEffect(lifecycle) {
        // Every store save tells the coordinator about the edit, then refreshes reminders and the
        // widget in a coroutine; runCatching swallows refresh failures so a save never fails
        // because of them.
        store.onSaved = {
            syncCoordinator.edited()
            coroutineScope.launch {
                runCatching {
                    Reminders.refresh(store)
                    ProgressWidget.refresh(context)
                }
            }
        }

        // Syncing runs only between ON_START and ON_STOP. Each start also refreshes reminders and
        // the widget in case data changed while the app was stopped.
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                syncCoordinator.setActive(true)
                runCatching {
                    Reminders.refresh(store)
                    ProgressWidget.refresh(context)
                }
            } else if (event == Lifecycle.Event.ON_STOP) {
                syncCoordinator.setActive(false)
            }
        }
        lifecycle.addObserver(lifecycleObserver)
        // Applies the current state directly, so sync is active at once when the effect is
        // installed after the lifecycle has already started.
        syncCoordinator.setActive(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))

        // Clearing onSaved stops later saves from reaching a coordinator whose scope is gone; sync
        // is also switched off.
        onDispose {
            store.onSaved = null
            lifecycle.removeObserver(lifecycleObserver)
            syncCoordinator.setActive(false)
        }
    }

    // Theme name defaults to "classic" when none is stored.
    SwatplanTheme(store.text("appTheme", "classic"), store.bool("appDarkMode")) {
        val hasSchedule = store.choices.isNotEmpty()
        // Restarts whenever hasSchedule flips, for example after every course choice is removed.
        LaunchedEffect(hasSchedule) { clearSelectionIfUnscheduled(hasSchedule, setupState) }
        // Setup replaces the schedule only on the Schedule tab inside the planner. With no choices
        // and tab "Tasks", the tasks screen still shows.
        val showSetup = tab == "Schedule" && (!hasSchedule || forceSetup) && destination == "planner"

        // Enabled only when there is in-app state to unwind; otherwise back falls through to the
        // system.
        BackHandler(
            enabled = destination != "planner" ||
                inspectedCourse != null ||
                forceSetup ||
                (showSetup && setup != "choose"),
        ) {
            // Unwinds one level per press, most specific first. With forceSetup true, setup
            // "choose" and destination "planner", a press clears forceSetup and the schedule
            // returns.
            when {
                inspectedCourse != null -> inspectedCourse = null
                destination != "planner" -> destination = "planner"
                showSetup && setup != "choose" -> setup = "choose"
                else -> forceSetup = false
            }
        }

        BoxWithConstraints {
            // At 800dp or wider a side rail replaces the bottom bar and padding grows from 20dp to
            // 32dp.
            val wideLayout = maxWidth >= 800.dp
            val tabs = listOf(
                "Schedule" to Icons.Rounded.CalendarMonth,
                "Tasks" to Icons.Rounded.CheckCircleOutline,
                "Map" to Icons.Rounded.Map,
            )

            // Changing tabs also leaves settings and closes course details, so the new tab's
            // content is what appears.
            fun select(name: String) {
                tab = name
                destination = "planner"
                inspectedCourse = null
            }

            Row {
                if (wideLayout) {
                    NavigationRail(containerColor = MaterialTheme.colorScheme.background) {
                        Spacer(Modifier.height(36.dp))
                        tabs.forEach { (title, icon) ->
                            NavigationRailItem(
                                selected = tab == title,
                                onClick = { select(title) },
                                icon = { Icon(icon, contentDescription = title) },
                                label = { Text(title) },
                            )
                        }
                    }
                }

                Scaffold(
                    bottomBar = {
                        if (!wideLayout && destination == "planner" && inspectedCourse == null) {
                            NavigationBar(
                                containerColor = MaterialTheme.colorScheme.surface,
                                tonalElevation = 0.dp,
                            ) {
                                tabs.forEach { (title, icon) ->
                                    NavigationBarItem(
                                        selected = tab == title,
                                        onClick = { select(title) },
                                        icon = { Icon(icon, contentDescription = title) },
                                        label = { Text(title) },
                                    )
                                }
                            }
                        }
                    },
                    containerColor = MaterialTheme.colorScheme.background,
                ) { padding ->
                    Box(
                        Modifier
                            .padding(padding)
                            .fillMaxSize()
                            .padding(horizontal = if (wideLayout) 32.dp else 20.dp),
                    ) {
                        // Course details win over settings, settings over setup, and setup over
                        // the tab content.
                        if (inspectedCourse != null) {
                            CourseDetails(
                                store,
                                inspectedCourse!!,
                                { inspectedCourse = null },
                                { taskCourseID = it; addingTask = true },
                            )
                        } else if (destination == "settings") {
                            // Settings reports its failures into the shared error dialog.
                            SettingsScreen(store, syncCoordinator, { destination = "planner" }, { error = it })
                        } else if (showSetup) {
                            // The cancel callback is null when there is no schedule, so first-time
                            // setup offers no way back to an empty schedule.
                            SetupScreen(
                                store,
                                setupState,
                                setup,
                                { setup = it },
                                if (hasSchedule) { { forceSetup = false; setup = "choose" } } else null,
                                { choices ->
                                    safely {
                                        // The flags below reset only if saveChoices returns
                                        // normally; on a throw, setup stays open and the message
                                        // is shown.
                                        store.saveChoices(choices)
                                        forceSetup = false
                                        setup = "choose"
                                    }
                                },
                                { destination = "settings" },
                                { error = it },
                            )
                        } else if (tab == "Schedule") {
                            ScheduleScreen(
                                store,
                                { destination = "settings" },
                                {
                                    // Pre-fills the selection with the saved courseID to optionID
                                    // pairs, so re-running setup starts from the current schedule
                                    // instead of an empty one.
                                    setupState.selectedState.value =
                                        store.choices.associate { it.courseID to it.optionID }
                                    forceSetup = true
                                    setup = "choose"
                                },
                                { inspectedCourse = it },
                                { editing = it },
                                { error = it },
                            )
                        } else if (tab == "Tasks") {
                            TasksScreen(
                                store,
                                { destination = "settings" },
                                { taskCourseID = null; addingTask = true },
                                { editing = it },
                                { error = it },
                            )
                        } else {
                            // Any tab value other than Schedule or Tasks lands on the map.
                            MapScreen { destination = "settings" }
                        }
                    }
                }
            }
        }

        // Drawn after the layout, so the editor overlays whichever screen is showing.
        if (addingTask || editing != null) {
            TodoEditor(
                store,
                editing,
                taskCourseID,
                { editing = null; addingTask = false; taskCourseID = null },
                { updated ->
                    safely {
                        // The editor closes only after a successful save; a failure keeps it open
                        // with the error shown above it.
                        store.saveTodo(updated)
                        editing = null
                        addingTask = false
                        taskCourseID = null
                    }
                },
                { id ->
                    safely {
                        // Deletion saves the whole list minus the matching id; an unknown id saves
                        // the list unchanged.
                        store.saveTodos(store.todos.filter { it.id != id })
                        editing = null
                        addingTask = false
                    }
                },
            )
        }

        // Drawn last, so it sits above the editor too.
        if (error != null) {
            AlertDialog(
                onDismissRequest = { error = null },
                confirmButton = { TextButton({ error = null }) { Text("OK") } },
                title = { Text("Error") },
                text = { Text(error!!) },
            )
        }
    }
}
