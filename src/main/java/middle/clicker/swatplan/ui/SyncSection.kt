package middle.clicker.swatplan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import middle.clicker.swatplan.data.PlannerStore
import middle.clicker.swatplan.sync.SyncCoordinator

/**
 * The Settings section that connects a GitHub repository, syncs now and turns sync off. The
 * owner and repository start from the saved settings; the token field is cleared once connected,
 * since the token then lives in the device's vault.
 */
@Composable
internal fun SyncSection(store: PlannerStore, sync: SyncCoordinator, onError: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    var owner by remember { mutableStateOf(store.text("githubOwner")) }
    var repository by remember { mutableStateOf(store.text("githubRepository")) }
    var token by remember { mutableStateOf("") }
    val enabled = store.bool("syncEnabled")

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Eyebrow("GitHub sync")
        PlannerCard {
            Text(sync.status, style = MaterialTheme.typography.titleMedium)
            if (sync.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            OutlinedTextField(owner, { owner = it }, Modifier.fillMaxWidth(), label = { Text("Owner") }, singleLine = true)
            OutlinedTextField(repository, { repository = it }, Modifier.fillMaxWidth(), label = { Text("Repository") }, singleLine = true)
            OutlinedTextField(
                token,
                { token = it },
                Modifier.fillMaxWidth(),
                label = { Text("Token") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
            )
            // configure throws before changing anything when a name or the token is invalid.
            Button({
                try {
                    sync.configure(owner.trim(), repository.trim(), token.trim())
                    token = ""
                } catch (error: Exception) {
                    onError(error.message ?: "Could not connect")
                }
            }, Modifier.fillMaxWidth()) { Text("Connect") }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton({ scope.launch { runSync(sync) } }, enabled = enabled && !sync.busy) { Text("Sync now") }
                TextButton({ sync.disable() }, enabled = enabled) { Text("Turn off") }
            }
        }
    }
}
