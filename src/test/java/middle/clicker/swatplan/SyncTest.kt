/*
 * Tests syncing PlannerStore data between simulated devices through SyncCoordinator and
 * GitHubBackend, against an in-process GitHubStandIn HTTP server. The server keeps files in memory
 * and checks a token and an hourly request limit. Each test gives the server's address to the app
 * through the system property swatplan.github.api and clears it afterwards. Two devices are two
 * PlannerStores in one process, each over a ContextWrapper with its own folder and preference
 * names. The tests cover merging, automatic sync on edit, a file changed between fetch and push,
 * name checks, the rate limit, and the settings screen's sync section.
 */
package middle.clicker.swatplan

import android.content.Context
import android.content.ContextWrapper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import middle.clicker.swatplan.data.PlannerStore
import middle.clicker.swatplan.data.Todo
import middle.clicker.swatplan.stubs.GitHubStandIn
import middle.clicker.swatplan.sync.GitHubBackend
import middle.clicker.swatplan.sync.SyncCoordinator
import middle.clicker.swatplan.sync.SyncDocument
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The server starts in its constructor on a free port (0) and allows 5000 requests an hour;
     * JUnit builds a new test instance, and so a new server, for each test.
     */
    private val server = GitHubStandIn("ghp_right", 0, 5000)

    /**
     * This runs before each test body, so every backend made in the test points at this test's
     * server.
     */
    @Before fun pointAtStandIn() { System.setProperty("swatplan.github.api", server.address()) }
    /**
     * Stopping frees the port, and clearing the property keeps a later test from reaching a
     * stopped server.
     */
    @After fun stop() { server.stop(); System.clearProperty("swatplan.github.api") }

    // One device: its own data folder and preferences, as on another phone.
    private fun device(name: String) = PlannerStore(object : ContextWrapper(app) {
        // mkdirs makes sure the device's subfolder exists before the store writes its files there.
        override fun getFilesDir() = File(app.filesDir, name).apply { mkdirs() }
        // The name prefix keeps each device's preference files apart, since all devices share one
        // application.
        override fun getSharedPreferences(file: String?, mode: Int) = super.getSharedPreferences("$name-$file", mode)
    })
    /**
     * The token is the one the server accepts; apply returns the coordinator itself so the call
     * can be chained.
     */
    private fun SyncCoordinator.connect() = apply { configure("me", "plans", "ghp_right") }
    private fun PlannerStore.titles() = todos.map { it.title }.toSet()

    @Test
    fun twoDevicesEachSyncNowAndBothHaveBothTasks() = runBlocking {
        val a = device("a"); val b = device("b")
        // Both coordinators are handed the runBlocking scope, so any work they launch belongs to
        // this test.
        val syncA = SyncCoordinator(a, this).connect(); val syncB = SyncCoordinator(b, this).connect()
        a.saveTodo(Todo(title = "Read chapter 4")); b.saveTodo(Todo(title = "Problem set 3"))
        // A pushes its task, B fetches it and pushes both tasks, and A's second sync pulls B's
        // task; without that third sync, A would lack "Problem set 3".
        syncA.sync(); syncB.sync(); syncA.sync()
        assertEquals(setOf("Read chapter 4", "Problem set 3"), a.titles())
        assertEquals(a.titles(), b.titles())
        // The status is passed as the assertion's message, so a failure shows what it said.
        assertTrue(syncA.status, syncA.status.startsWith("Synced at"))
    }

    @Test
    fun aBaselineCaptureOverRealEditsKeepsTheLedgerReadable() {
        val task = Todo(title = "Draft")
        fun planner(vararg todos: Todo) = JSONObject().put("todoItems", JSONArray(todos.map(Todo::json)))
        // A real edit, then a baseline capture of another title: the ledger still copies and shows it.
        val edited = SyncDocument().apply { capture(planner(task), "a"); capture(planner(task.copy(title = "Final")), "a", true) }
        // copy().snapshot() gives the merged view that a copied ledger would show.
        assertEquals("Final", edited.copy().snapshot().getJSONArray("todoItems").getJSONObject(0).getString("title"))
        // A deleted task that a baseline capture sees again stays deleted until a real edit revives it.
        val deleted = SyncDocument().apply { capture(planner(task), "a"); capture(planner(), "a"); capture(planner(task), "a", true) }
        assertEquals(0, deleted.copy().snapshot().getJSONArray("todoItems").length())
        deleted.capture(planner(task.copy(title = "Again")), "a")
        assertEquals("Again", deleted.copy().snapshot().getJSONArray("todoItems").getJSONObject(0).getString("title"))
    }

    @Test
    fun anEditSyncsByItselfAndTurnOffStopsSyncing() = runBlocking {
        val a = device("a"); val b = device("b")
        val syncA = SyncCoordinator(a, this).connect(); val syncB = SyncCoordinator(b, this).connect()
        // Wired as the app wires it; the first polling sync runs before the edit.
        a.onSaved = syncA::edited
        syncA.setActive(true)
        withTimeout(10_000) { while (!syncA.status.startsWith("Synced")) delay(50) }
        a.saveTodo(Todo(title = "Lab report"))
        // A's push happens on its own, so B syncs every 500 ms until the task arrives, with a
        // 10-second limit.
        withTimeout(10_000) { while ("Lab report" !in b.titles()) { delay(500); syncB.sync() } }

        syncA.disable()
        a.saveTodo(Todo(title = "Offline note"))
        // After disable, even an explicit sync of A leaves the server untouched, so B never sees
        // the note.
        delay(3_500); syncA.sync(); syncB.sync()
        assertFalse("Offline note" in b.titles())
        assertEquals("Sync is off", syncA.status)
        // This stops the polling that setActive(true) started.
        syncA.setActive(false)
    }

    @Test
    fun aFileChangedBetweenFetchAndPushIsMergedAgain() = runBlocking {
        val a = device("a"); val b = device("b")
        val syncB = SyncCoordinator(b, this).connect()
        // Another device syncs right after this device's next fetch.
        var meddle: (() -> Unit)? = null
        var fetches = 0
        // The factory lets the test wrap the real backend, counting fetches and running meddle
        // once, right after a fetch returns.
        val syncA = SyncCoordinator(a, this) { owner, repo, token ->
            object : GitHubBackend(owner, repo, token) {
                override fun fetch() = super.fetch().also { fetches++; meddle?.invoke(); meddle = null }
            }
        }.connect()
        // fetch is not a suspend function, so B's sync runs under a nested runBlocking here.
        fun otherDeviceAdds(title: String) { meddle = { b.saveTodo(Todo(title = title)); runBlocking { syncB.sync() } } }

        // No file yet when A fetches; B creates it before A pushes.
        a.saveTodo(Todo(title = "Essay draft")); otherDeviceAdds("Quiz review")
        syncA.sync()
        // Two fetches show that A's push was refused and A fetched and merged again before
        // pushing.
        assertEquals(2, fetches)
        assertEquals(setOf("Essay draft", "Quiz review"), a.titles())
        // The file exists; B updates it before A pushes over the version A read.
        a.saveTodo(Todo(title = "Outline")); otherDeviceAdds("Flashcards")
        // B syncs afterwards to pull "Outline", which A pushed after B's meddling sync.
        syncA.sync(); syncB.sync()
        // Each of A's two syncs needed two fetches, giving four.
        assertEquals(4, fetches)
        assertEquals(setOf("Essay draft", "Quiz review", "Outline", "Flashcards"), b.titles())
        assertEquals(a.titles(), b.titles())
    }

    @Test
    fun backendRejectsBadNamesAndARateLimitPausesSync() = runBlocking {
        for ((owner, repo, token) in listOf(Triple("-me", "plans", "t"), Triple("me", "..", "t"), Triple("me", "my plans", "t"), Triple("me", "plans", "")))
            // Each combination is refused when the backend is built, before any request is sent.
            assertThrows(IllegalArgumentException::class.java) { GitHubBackend(owner, repo, token) }
        // One request an hour: the fetch passes, the push is refused.
        val limited = GitHubStandIn("ghp_right", 0, 1)
        // This overrides the property set in @Before; @After clears it either way.
        System.setProperty("swatplan.github.api", limited.address())
        var fetches = 0
        val sync = SyncCoordinator(device("a"), this) { owner, repo, token ->
            object : GitHubBackend(owner, repo, token) { override fun fetch() = super.fetch().also { fetches++ } }
        }.connect()
        sync.sync(); sync.sync()
        // Only this server is stopped here; the test's usual server stops in @After.
        limited.stop()
        assertEquals("GitHub rate limit reached", sync.status)
        // The second sync waited for the limit's reset instead of asking again.
        assertEquals(1, fetches)
    }

    @Test
    fun syncSectionConnectsSyncsShowsAWrongTokenAndTurnsOff() {
        // From the start screen's gear to Settings' sync section, as a user goes.
        compose.onNodeWithContentDescription("Settings").performClick()
        // field scrolls the settings list to the node before returning it, so buttons below the
        // fold can be tapped.
        fun field(label: String) = compose.onNodeWithText(label).performScrollTo()
        // An owner with a space fails the name check, and a dialog explains why.
        field("Owner").performTextInput("bad owner")
        field("Repository").performTextInput("plans")
        field("Token").performTextInput("ghp_wrong")
        field("Connect").performClick()
        compose.onNodeWithText("Enter a valid GitHub owner").assertIsDisplayed()
        compose.onNodeWithText("OK").performClick()
        assertFalse(PlannerStore(app).bool("syncEnabled"))

        field("Owner").performTextReplacement("me")
        field("Connect").performClick()
        // Connect turns sync on before any request checks the token; the wrong token is only met
        // once sync runs.
        assertTrue(PlannerStore(app).bool("syncEnabled"))
        // The token stays in the vault's own preferences file, which the backup rules leave out.
        assertEquals("ghp_wrong", app.getSharedPreferences("credential_vault", 0).getString("me/plans", null))
        assertFalse(File(app.filesDir, "planner.json").readText().contains("ghp_wrong"))
        assertTrue(app.resources.getXml(R.xml.backup_rules).run {
            // This walks the parser's events up to END_DOCUMENT and looks for an exclude element
            // naming the vault file; name is null on events that are not tags.
            generateSequence { next().takeIf { it != XmlPullParser.END_DOCUMENT } }.any { name == "exclude" && getAttributeValue(null, "path") == "credential_vault.xml" }
        })

        // Connecting starts the app's own polling sync too; either one meets the wrong token.
        val refused = "GitHub refused the token. Connect again with a valid token."
        field("Sync now").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText(refused).fetchSemanticsNodes().isNotEmpty() }
        field("Turn off").performClick()
        compose.onNodeWithText("Sync is off").assertIsDisplayed()
        assertFalse(PlannerStore(app).bool("syncEnabled"))
    }
}
