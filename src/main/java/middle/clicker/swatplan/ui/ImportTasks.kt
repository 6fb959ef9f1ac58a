package middle.clicker.swatplan.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import middle.clicker.swatplan.data.PlannerStore
import middle.clicker.swatplan.data.TaskFiles
import middle.clicker.swatplan.data.TodoTag
import middle.clicker.swatplan.data.jsonArray

internal suspend fun CoroutineScope.importTasks(
    store: PlannerStore,
    context: Context,
    uri: Uri,
    message: MutableState<String?>,
    onError: (String) -> Unit
) = runCatching {
    val text = withContext(Dispatchers.IO) { readTaskFileText(context, uri) }
    val imported = TaskFiles.import(text, store.courses)
    val (merged, added) = TaskFiles.merge(store.todos, imported)
    store.updatePlanner { planner ->
        planner.put("todoItems", jsonArray(merged.map { it.json() }))
        val tags = store.tags.toMutableList()
        // Tags match case-insensitively against the growing list, so "Lab" adds nothing once "lab"
        // exists, even within the same import.
        merged.flatMap { it.tags }.forEach { name ->
            if (tags.none { it.name.equals(name, ignoreCase = true) }) tags.add(TodoTag(name = name))
        }
        planner.put("todoTags", jsonArray(tags.map { it.json() }))
    }
    // Every imported task that was not added counts as a duplicate: 10 imported and 7 added
    // reports 3 skipped.
    message.value = "Added $added tasks. Skipped ${imported.size - added} duplicates."
}.onFailure { onError(it.message ?: "Could not import tasks") }
