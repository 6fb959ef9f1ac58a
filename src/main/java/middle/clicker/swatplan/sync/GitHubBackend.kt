package middle.clicker.swatplan.sync

// Placeholder until the sync issue lands.
class GitHubBackend(owner: String, repo: String, token: String) {
    class Remote(val document: SyncDocument, val sha: String?)
    class RateLimited(val until: Long) : Exception("GitHub rate limit reached")
    fun fetch(): Remote = TODO()
    fun pushMerged(merged: SyncDocument, remote: Remote) {}
}
