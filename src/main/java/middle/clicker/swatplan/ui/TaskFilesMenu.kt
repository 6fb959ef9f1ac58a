package middle.clicker.swatplan.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ImportExport
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch
import middle.clicker.swatplan.data.PlannerStore
import middle.clicker.swatplan.data.TaskFiles
import middle.clicker.swatplan.platform.Sharing

/**
 * The Tasks header's file menu: import tasks from a CSV or JSON file picked with the system
 * picker, or export them as CSV or JSON with a chosen set of fields through the share sheet.
 */
@Composable
internal fun TaskFilesMenu(store: PlannerStore, onError: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(false) }
    var exporting by remember { mutableStateOf(false) }
    // The import's "Added N tasks…" line, shown in a dialog until it is dismissed.
    val message = remember { mutableStateOf<String?>(null) }
    // A dismissed picker gives a null uri, which is ignored.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { importTasks(store, context, uri, message, onError) }
    }
    Box {
        IconButton({ open = true }) { Icon(Icons.Rounded.ImportExport, "Task files") }
        DropdownMenu(open, { open = false }) {
            // CSV files come as text/csv, text/comma-separated-values or text/plain.
            DropdownMenuItem(text = { Text("Import tasks") }, onClick = { open = false; picker.launch(arrayOf("text/*", "application/json")) })
            DropdownMenuItem(text = { Text("Export tasks") }, onClick = { open = false; exporting = true })
        }
    }
    message.value?.let { text ->
        AlertDialog(
            onDismissRequest = { message.value = null },
            confirmButton = { TextButton({ message.value = null }) { Text("OK") } },
            title = { Text("Import tasks") },
            text = { Text(text) },
        )
    }
    if (exporting) {
        var format by remember { mutableStateOf("csv") }
        // Every optional field starts ticked, so the plain export carries everything.
        var fields by remember { mutableStateOf(TaskFiles.optionalExportFields.map { it.first }.toSet()) }
        AlertDialog(
            onDismissRequest = { exporting = false },
            title = { Text("Export tasks") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    ChoiceChips(listOf("csv" to "CSV", "json" to "JSON"), format) { format = it }
                    // Id, title and completion are always exported; these add to them.
                    TaskFiles.optionalExportFields.forEach { (key, label) ->
                        Row(Modifier.fillMaxWidth().toggleable(key in fields) { fields = if (it) fields + key else fields - key }, verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(key in fields, null)
                            Text(label)
                        }
                    }
                }
            },
            confirmButton = {
                TextButton({
                    try {
                        if (format == "csv") Sharing.share(context, "SwatPlan-tasks.csv", "text/csv", TaskFiles.exportCSV(store.todos, store.courses, fields).toByteArray())
                        else Sharing.share(context, "SwatPlan-tasks.json", "application/json", TaskFiles.exportJSON(store.todos, store.courses, fields).toByteArray())
                        exporting = false
                    } catch (error: Exception) {
                        onError(error.message ?: "Could not export tasks")
                    }
                }) { Text("Export") }
            },
            dismissButton = { TextButton({ exporting = false }) { Text("Cancel") } },
        )
    }
}
