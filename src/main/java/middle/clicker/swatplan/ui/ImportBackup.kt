/*
 * Reads a backup file off the main thread and checks its size, JSON safety, version marker and
 * planner snapshot. If all checks pass, it hands the snapshot to the restoring state. Any failure
 * calls onError with the exception's message, or a default text when there is none.
 */
package middle.clicker.swatplan.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import middle.clicker.swatplan.data.InputSafety
import middle.clicker.swatplan.data.PlannerStore
import org.json.JSONObject

internal suspend fun CoroutineScope.importBackup(
    store: PlannerStore,
    context: Context,
    uri: Uri,
    restoring: MutableState<JSONObject?>,
    onError: (String) -> Unit
) = runCatching {
    val text = withContext(Dispatchers.IO) { readBackupText(context, uri) }
    require(text.toByteArray(Charsets.UTF_8).size <= 5_000_000) { "Backup exceeds 5 MB" }
    InputSafety.requireSafeJSON(text)
    val backup = JSONObject(text)
    require(backup.getInt("swatplanBackupVersion") == 1) { "Not a SwatPlan backup" }
    val snapshot = backup.getJSONObject("planner")
    store.validateSnapshot(snapshot)
    // Nothing is written to the store here; only a snapshot that passed every check is published.
    restoring.value = snapshot
}.onFailure { onError(it.message ?: "Could not read backup") }
