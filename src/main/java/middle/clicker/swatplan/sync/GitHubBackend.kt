package middle.clicker.swatplan.sync

import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import org.json.JSONObject

/**
 * Keeps the sync file in one GitHub repository through the contents API. The API's base address
 * is the system property swatplan.github.api (GitHub's by default), so runs and tests can point it
 * at the stand-in server on this machine. Open so a test can step in between fetch and push.
 */
open class GitHubBackend(private val owner: String, private val repo: String, private val token: String) {
    /** The file as read: its document, and its version (sha), null while the file does not exist. */
    class Remote(val document: SyncDocument, val sha: String?)
    /** until is when GitHub accepts requests again, in epoch milliseconds. */
    class RateLimited(val until: Long) : Exception("GitHub rate limit reached")

    init {
        // GitHub owners are letters, digits and single hyphens, not at either end, at most 39
        // long; repository names are letters, digits, '.', '-' and '_', but never "." or "..".
        require(Regex("[A-Za-z0-9](-?[A-Za-z0-9])*").matches(owner) && owner.length <= 39) { "Enter a valid GitHub owner" }
        require(Regex("[A-Za-z0-9._-]{1,100}").matches(repo) && repo != "." && repo != "..") { "Enter a valid GitHub repository name" }
        require(token.isNotBlank()) { "Enter a GitHub token" }
    }

    open fun fetch(): Remote {
        val connection = open("GET")
        val code = connection.responseCode
        // A missing file is a repository that has not been synced yet.
        if (code == 404) return Remote(SyncDocument(), null)
        val body = JSONObject(answer(connection, code))
        // GitHub breaks the base64 content into lines, which the MIME decoder skips.
        val text = String(Base64.getMimeDecoder().decode(body.getString("content")), Charsets.UTF_8)
        return Remote(SyncDocument.decode(text), body.getString("sha"))
    }

    /** Writes merged over the version that remote read; GitHub refuses it when the file changed since. */
    open fun pushMerged(merged: SyncDocument, remote: Remote) {
        // Without a sha GitHub only creates the file; with one it updates only that version.
        val body = JSONObject().put("message", "Sync planner").put("content", Base64.getEncoder().encodeToString(merged.encoded()))
        remote.sha?.let { body.put("sha", it) }
        val connection = open("PUT").apply { doOutput = true; setRequestProperty("Content-Type", "application/json") }
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        val code = connection.responseCode
        // 409: the file is no longer at remote's sha; 422 after reading no file: another device
        // created it since.
        if (code == 409 || (code == 422 && remote.sha == null)) throw SyncConflict()
        answer(connection, code)
    }

    private fun open(method: String): HttpURLConnection {
        val base = System.getProperty("swatplan.github.api", "https://api.github.com").trimEnd('/')
        return (URL("$base/repos/$owner/$repo/contents/$FILE").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            setRequestProperty("Accept", "application/vnd.github+json")
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("X-GitHub-Api-Version", "2022-11-28")
        }
    }

    // Returns the body of a successful answer, or throws what the status line shows.
    private fun answer(connection: HttpURLConnection, code: Int): String {
        if (code in 200..299) return connection.inputStream.bufferedReader().use { it.readText() }
        val message = connection.errorStream?.bufferedReader()?.use { it.readText() }
            ?.let { runCatching { JSONObject(it).optString("message") }.getOrNull() }.orEmpty()
        // GitHub answers 403 or 429 when the rate limit is used up, with the time it resets
        // (epoch seconds) or how long to wait (seconds).
        val retry = connection.getHeaderField("retry-after")?.toLongOrNull()
        if (code == 429 || (code == 403 && (retry != null || connection.getHeaderField("x-ratelimit-remaining") == "0"))) {
            throw RateLimited(retry?.let { System.currentTimeMillis() + it * 1000 }
                ?: connection.getHeaderField("x-ratelimit-reset")?.toLongOrNull()?.let { it * 1000 }
                ?: (System.currentTimeMillis() + 60_000))
        }
        error(when (code) {
            401 -> "GitHub refused the token. Connect again with a valid token."
            403, 404 -> "GitHub could not find $owner/$repo, or the token cannot write to it."
            else -> "GitHub answered $code${if (message.isEmpty()) "" else ": $message"}"
        })
    }

    companion object {
        // The file in the repository's default branch that holds the sync document.
        const val FILE = "swatplan-sync.json"
    }
}
