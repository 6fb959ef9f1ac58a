package middle.clicker.swatplan.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.DeleteForever
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material.icons.rounded.Upload
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import middle.clicker.swatplan.data.BlockedTime
import middle.clicker.swatplan.data.PlannerStore
import middle.clicker.swatplan.data.clockText
import middle.clicker.swatplan.data.parseClock
import middle.clicker.swatplan.data.timeText
import middle.clicker.swatplan.platform.Reminders
import middle.clicker.swatplan.platform.Sharing
import middle.clicker.swatplan.sync.SyncCoordinator
import org.json.JSONObject

// Short day names indexed by weekday - 1, since weekday 1 is Sunday.
private val DAYS = listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")

/**
 * Blocked times, ranking preferences, reminders, display, sync, backup and reset. Each setting is
 * written with store.setSetting and read back from the store, so the screen shows what is saved.
 */
@Composable
fun SettingsScreen(store: PlannerStore, sync: SyncCoordinator, onBack: () -> Unit, onError: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var addingBlock by remember { mutableStateOf(false) }
    var resetting by remember { mutableStateOf(false) }
    // Holds a backup's planner once importBackup has read and validated it, until the user
    // confirms the restore.
    val restoring = remember { mutableStateOf<JSONObject?>(null) }

    // Store writes throw when the saved file is unreadable or the write fails; the message goes
    // to the error dialog.
    fun safely(action: () -> Unit) {
        try { action() } catch (e: Exception) { onError(e.message ?: "Could not save changes") }
    }
    fun save(key: String, value: Any) = safely { store.setSetting(key, value) }

    // The callback gets a null uri when the picker is dismissed, and that case is ignored.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { importBackup(store, context, uri, restoring, onError) }
    }
    // Reminders are only scheduled with the permission, so they are rebuilt once it is granted.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) runCatching { Reminders.refresh(store) }
    }
    // Turning a reminder on asks for the notification permission, which Android 13 and newer
    // grant at run time.
    fun reminder(key: String, on: Boolean) {
        save(key, on)
        if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Reminders.allowed(context)) {
            permission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    val ranking = store.ranking()

    Column(Modifier.fillMaxSize()) {
        PageHeader("Settings", "Preferences, reminders and your data", onBack)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Eyebrow("Blocked times")
            store.blocks.forEach { block ->
                PlannerCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(block.label, style = MaterialTheme.typography.titleMedium)
                            // Days are listed Monday first.
                            Text(
                                block.weekdays.sortedWith(ReminderDayComparator()).joinToString(", ") { DAYS[it - 1] } +
                                    " · ${timeText(block.startMinutes)}–${timeText(block.endMinutes)}",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        IconButton({ safely { store.saveBlocks(store.blocks.filter { it.id != block.id }) } }) {
                            Icon(Icons.Rounded.Delete, "Remove ${block.label}")
                        }
                    }
                }
            }
            TextButton({ addingBlock = true }) { Icon(Icons.Rounded.Add, null); Text("Add blocked time") }

            // The values PlannerStore.ranking() reads when timetables are found.
            Eyebrow("Schedule ranking")
            SwitchRow("Rank timetable options", ranking.enabled) { save("ranksScheduleOptions", it) }
            WeightSlider("Balance across days", ranking.balance, 3f) { save("balanceWeight", it) }
            WeightSlider("Professor ratings", ranking.professors, 3f) { save("professorWeight", it) }
            Text("Preferred time")
            ChoiceChips(listOf("none" to "No preference", "morning" to "Morning", "afternoon" to "Afternoon"), ranking.preferredTime) { save("preferredTime", it) }
            WeightSlider("Preferred time weight", ranking.timeWeight, 3f) { save("timeWeight", it) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ClockField("Morning from", ranking.morningStart, Modifier.weight(1f)) { save("morningStart", it) }
                ClockField("Morning until", ranking.morningEnd, Modifier.weight(1f)) { save("morningEnd", it) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ClockField("Afternoon from", ranking.afternoonStart, Modifier.weight(1f)) { save("afternoonStart", it) }
                ClockField("Afternoon until", ranking.afternoonEnd, Modifier.weight(1f)) { save("afternoonEnd", it) }
            }
            SwitchRow("Rank down low-rated professors", ranking.penalizeLow) { save("penalizeLow", it) }
            WeightSlider("Low rating below", ranking.lowThreshold, 5f) { save("lowThreshold", it) }

            // The values Reminders.refresh reads, with its defaults.
            Eyebrow("Reminders")
            SwitchRow("Task reminders", store.bool("taskRemindersEnabled", true)) { reminder("taskRemindersEnabled", it) }
            SwitchRow("Class alerts", store.bool("classRemindersEnabled")) { reminder("classRemindersEnabled", it) }
            Text("Alert before class")
            ChoiceChips(listOf(5, 10, 15, 30).map { "$it" to "$it min" }, store.number("classLead", 10).toString()) { save("classLead", it.toInt()) }
            SwitchRow("Daily summary of due tasks", store.bool("dailyTodoReminderEnabled")) { reminder("dailyTodoReminderEnabled", it) }
            // 24:00 parses as 1440, which is no hour of a day, so it is not saved.
            ClockField("Summary at", store.number("summaryHour", 8) * 60 + store.number("summaryMinute", 0)) {
                if (it < 1440) { save("summaryHour", it / 60); save("summaryMinute", it % 60) }
            }

            Eyebrow("Display")
            SwitchRow("Dark mode", store.bool("appDarkMode")) { save("appDarkMode", it) }
            SwitchRow("Dim inactive half-term courses", store.bool("dimInactive", true)) { save("dimInactive", it) }

            SyncSection(store, sync, onError)

            Eyebrow("Backup")
            ActionRow(Icons.Rounded.Upload, "Export backup", "Share all planner data as a JSON file.") {
                safely {
                    val backup = JSONObject().put("swatplanBackupVersion", 1).put("planner", store.snapshot)
                    Sharing.share(context, "SwatPlan-backup.json", "application/json", backup.toString().toByteArray())
                }
            }
            ActionRow(Icons.Rounded.Restore, "Restore backup", "Replace this planner with a backup file.") { picker.launch(arrayOf("application/json")) }
            ActionRow(Icons.Rounded.DeleteForever, "Reset all data", "Delete tasks, timetable, grades, blocked times and settings.") { resetting = true }
        }
    }

    if (addingBlock) BlockDialog({ addingBlock = false }) { block ->
        // The dialog stays open if the save fails.
        safely { store.saveBlocks(store.blocks + block); addingBlock = false }
    }
    restoring.value?.let { planner ->
        AlertDialog({ restoring.value = null }, confirmButton = {
            TextButton({ restoring.value = null; safely { store.restorePlanner(planner) } }) { Text("Restore") }
        }, dismissButton = { TextButton({ restoring.value = null }) { Text("Cancel") } }, title = { Text("Restore this backup?") }, text = { Text("Your tasks, timetable, grades and blocked times on this device are replaced by the backup's.") })
    }
    if (resetting) {
        AlertDialog({ resetting = false }, confirmButton = {
            TextButton({ resetting = false; safely { store.reset() } }) { Text("Reset") }
        }, dismissButton = { TextButton({ resetting = false }) { Text("Cancel") } }, title = { Text("Reset all data?") }, text = { Text("This deletes your tasks, timetable, grades, blocked times and settings on this device.") })
    }
}

// The whole row toggles, so tapping the title works as well as tapping the switch.
@Composable
private fun SwitchRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f))
        Switch(checked, null)
    }
}

// Moves in steps of 0.5 from 0 to max, and saves once when released rather than on every move.
@Composable
private fun WeightSlider(title: String, value: Double, max: Float, onDone: (Double) -> Unit) {
    var current by remember(value) { mutableFloatStateOf(value.toFloat()) }
    Text("$title · ${"%.1f".format(current)}")
    Slider(current, { current = it }, valueRange = 0f..max, steps = (max * 2).toInt() - 1, onValueChangeFinished = { onDone(current.toDouble()) })
}

// A time typed as HH:MM. The text is kept apart from the saved minutes so a half-typed time stays
// on screen; only a time that parses is handed on.
@Composable
private fun ClockField(title: String, minutes: Int, modifier: Modifier = Modifier, onMinutes: (Int) -> Unit) {
    var text by remember(minutes) { mutableStateOf(clockText(minutes)) }
    OutlinedTextField(text, { text = it; parseClock(it)?.let(onMinutes) }, modifier, label = { Text(title) }, singleLine = true)
}

@Composable
private fun BlockDialog(onDismiss: () -> Unit, onAdd: (BlockedTime) -> Unit) {
    var label by remember { mutableStateOf("") }
    var days by remember { mutableStateOf(setOf<Int>()) }
    var start by remember { mutableStateOf("09:00") }
    var end by remember { mutableStateOf("10:00") }
    var message by remember { mutableStateOf<String?>(null) }
    AlertDialog(onDismiss, confirmButton = {
        TextButton({
            val from = parseClock(start)
            val to = parseClock(end)
            // BlockedTime.from rejects a block with no day or with its end not after its start,
            // so such a block gets a message here instead of being saved.
            if (days.isEmpty()) message = "Choose at least one day."
            else if (from == null || to == null) message = "Enter times as HH:MM, like 09:00."
            else if (to <= from) message = "The end time must be after the start time."
            else onAdd(BlockedTime(label = label.ifBlank { "Blocked time" }, weekdays = days, startMinutes = from, endMinutes = to))
        }) { Text("Add") }
    }, dismissButton = { TextButton(onDismiss) { Text("Cancel") } }, title = { Text("Add blocked time") }, text = {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(label, { label = it }, label = { Text("Label") }, placeholder = { Text("Blocked time") }, singleLine = true)
            // Monday first, like the list of blocks.
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                (1..7).sortedWith(ReminderDayComparator()).forEach { day ->
                    FilterChip(day in days, { days = if (day in days) days - day else days + day }, { Text(DAYS[day - 1]) })
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(start, { start = it }, Modifier.weight(1f), label = { Text("Start") }, singleLine = true)
                OutlinedTextField(end, { end = it }, Modifier.weight(1f), label = { Text("End") }, singleLine = true)
            }
            message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    })
}
