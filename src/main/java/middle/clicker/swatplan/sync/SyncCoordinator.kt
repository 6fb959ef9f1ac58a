/*
 * Keeps a planner document in sync with a GitHub-backed file, driven by debounced edits, a
 * periodic poll and direct sync() calls. Each sync fetches the remote copy, merges it into the
 * store, and pushes back only when the merge differs from the remote. Compose-observable status
 * and busy report progress. A generation counter, bumped by disable(), makes in-flight syncs stop
 * early and leave status alone.
 */
package middle.clicker.swatplan.sync

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import middle.clicker.swatplan.data.PlannerStore

class SyncCoordinator(private val store: PlannerStore, private val scope: CoroutineScope, private val backendFactory: (String, String, String) -> GitHubBackend = { owner, repo, token -> GitHubBackend(owner, repo, token) }) {
    val vault = CredentialVault(store.context)
    var status by mutableStateOf("Sync is off"); private set
    var busy by mutableStateOf(false); private set
    // cooldown is an epoch-millisecond time before which sync() does nothing; generation changes
    // only in disable().
    private var active = false; private var acceptingRemote = false; private var debounce: Job? = null; private var polling: Job? = null; private var generation = 0; private var cooldown = 0L
    // Merged data written by sync() through store.accept may trigger edited(); acceptingRemote
    // stops that from scheduling another sync, and each real edit restarts the 3-second wait.
    fun edited() { if (acceptingRemote) return; debounce?.cancel(); if (active && store.bool("syncEnabled")) debounce = scope.launch { delay(3_000); debounce = null; sync() } }
    // Calling this again cancels the old poll first, so only one loop runs at a time.
    fun setActive(value: Boolean) { active = value; polling?.cancel(); if (value && store.bool("syncEnabled")) polling = scope.launch { while (isActive) { sync(); delay(60_000) } } }
    fun disable() { generation++; debounce?.cancel(); polling?.cancel(); store.setSetting("syncEnabled", false); status = "Sync is off" }

    fun configure(owner: String, repo: String, token: String) {
        GitHubBackend(owner, repo, token)
        // Tokens are stored under lowercased owner/repo, the same key sync() reads, so a case-only
        // spelling change still finds the token.
        disable(); vault.save("${owner.lowercase()}/${repo.lowercase()}", token)
        // setActive(active) restarts polling now that syncEnabled is true.
        store.setSetting("githubOwner", owner); store.setSetting("githubRepository", repo); store.setSetting("syncEnabled", true); status = "Ready to sync"; setActive(active)
    }

    suspend fun sync() {
        if (busy || !store.bool("syncEnabled") || System.currentTimeMillis() < cooldown) return
        // started records the generation so later checks can detect a disable() during network
        // calls.
        val started = generation; busy = true; status = "Syncing…"
        try {
            val owner = store.text("githubOwner"); val repo = store.text("githubRepository")
            val token = vault.read("${owner.lowercase()}/${repo.lowercase()}") ?: error("Save your GitHub token on this device first")
            val backend: GitHubBackend = backendFactory(owner, repo, token)
            var success = false
            for (attempt in 0 until 4) {
                val remote = withContext(Dispatchers.IO) { backend.fetch() }
                if (started != generation || !store.bool("syncEnabled")) return
                val merged = store.document.merged(remote.document); merged.promoteBaseline(store.device)
                try { acceptingRemote = true; store.accept(merged) } finally { acceptingRemote = false }
                try {
                    // Comparing canonical JSON skips the push when the remote already holds
                    // everything merged.
                    if (SyncDocument.canonical(merged.json()) != SyncDocument.canonical(remote.document.json())) {
                        if (started != generation || !store.bool("syncEnabled")) return
                        withContext(Dispatchers.IO) { backend.pushMerged(merged, remote) }
                    }
                } catch (conflict: SyncConflict) { continue } // remote file changed in between; fetch and merge again
                // If the user edited during the push, the store no longer matches merged, so the
                // loop runs again; after 4 such attempts check fails.
                if (SyncDocument.canonical(store.document.json()) == SyncDocument.canonical(merged.json())) { success = true; break }
            }
            check(success) { "Another device is updating the file. Try Sync now again." }
            if (started == generation) status = "Synced at ${LocalTime.now().format(DateTimeFormatter.ofPattern("h:mm a"))}"
        } catch (error: CancellationException) { throw error } catch (error: Exception) {
            if (error is GitHubBackend.RateLimited) cooldown = error.until
            if (started == generation) status = error.message ?: "Sync failed. Local data is saved."
        } finally { busy = false }
    }
}
