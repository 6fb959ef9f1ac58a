package middle.clicker.swatplan

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import java.io.File
import middle.clicker.swatplan.data.Choice
import middle.clicker.swatplan.data.PlannerStore
import middle.clicker.swatplan.data.Todo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    // A fresh store reads what the app saved to disk.
    private fun saved() = PlannerStore(compose.activity)
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    // Settings opens from the gear in the setup header, the app's first screen.
    private fun openSettings() {
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("Preferences, reminders and your data").assertExists()
    }

    // Saves through a second store, then recreates the activity so the app reads the file again;
    // Settings stays open.
    private fun saveAndReload(change: (PlannerStore) -> Unit) {
        change(saved())
        compose.activityRule.scenario.recreate()
    }

    // Answers the file picker that "Restore backup" opens with uri.
    private fun restore(uri: Uri) {
        click("Restore backup")
        val shadow = shadowOf(compose.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    // Scrolls the list on screen (courses or options) to the node that matches.
    private fun scrollTo(node: SemanticsMatcher) = compose.onNode(hasScrollToIndexAction()).performScrollToNode(node)

    // From the setup screen's first step, "Build a timetable" with the picked courses (a tap on a
    // course toggles it, so none are picked when the selection is kept), then waits for the options.
    private fun findTimetables(vararg pick: String) {
        click("Build a timetable")
        pick.forEach { scrollTo(hasText(it)); compose.onNodeWithText(it).performClick() }
        compose.onNodeWithText("Find timetables · 1 courses").performClick()
        compose.waitUntil(60_000) { compose.onAllNodesWithText("Option 1").fetchSemanticsNodes().isNotEmpty() }
    }

    // The option's card lists the section as "CODE · sectionLabel · instructor".
    private fun option(n: Int, section: String) = scrollTo(hasText(section) and hasParent(hasAnyChild(hasText("Option $n"))))

    @Test
    fun blockedTimeSkipsClashingSectionsAndBadBlocksShowAMessage() {
        openSettings()
        click("Add blocked time")
        compose.onNodeWithText("Add").performClick()
        compose.onNodeWithText("Choose at least one day.").assertExists()
        compose.onNodeWithText("Mon").performClick()
        compose.onNodeWithText("Wed").performClick()
        compose.onNodeWithText("End").performTextReplacement("08:00")
        compose.onNodeWithText("Add").performClick()
        compose.onNodeWithText("The end time must be after the start time.").assertExists()
        assertEquals(2, saved().blocks.size)
        compose.onNodeWithText("End").performTextReplacement("10:00")
        compose.onNodeWithText("Add").performClick()
        compose.onNodeWithText("Mon, Wed · 9:00 AM–10:00 AM").assertExists()
        compose.onAllNodesWithContentDescription("Remove Sleep")[0].performClick()
        assertEquals(listOf("Sleep", "Blocked time"), saved().blocks.map { it.label })
        compose.onNodeWithContentDescription("Back").performClick()
        findTimetables("CPSC 035")
        // CPSC 035 section 01 meets Mon/Wed/Fri 9:00–9:50, so only 02 and 03 are options.
        compose.onNodeWithText("2 options").assertExists()
        scrollTo(hasText("CPSC 035 · 02 · Lin, Maya"))
        scrollTo(hasText("CPSC 035 · 03 · Okafor, Daniel"))
    }

    @Test
    fun preferredTimeReordersOptions() {
        // Section 02's instructor rates higher; section 01 meets in the morning.
        findTimetables("ECON 001")
        option(1, "ECON 001 · 02 · Adeyemi, Grace")
        openSettings()
        // The chips scroll sideways, so the page is scrolled to the field below them.
        compose.onNodeWithText("Morning from").performScrollTo()
        compose.onNodeWithText("Morning").performClick()
        // Back from Settings to the options, back again to the first step; ECON 001 stays picked.
        repeat(2) { compose.onNodeWithContentDescription("Back").performClick() }
        findTimetables()
        option(1, "ECON 001 · 01 · Park, Jonah")
    }

    @Test
    fun turningOnAReminderAsksForNotifications() {
        openSettings()
        click("Class alerts")
        assertTrue(saved().bool("classRemindersEnabled"))
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun darkModeChangesTheTheme() {
        openSettings()
        val bars = WindowCompat.getInsetsController(compose.activity.window, compose.activity.window.decorView)
        assertTrue(bars.isAppearanceLightStatusBars)
        click("Dark mode")
        compose.waitForIdle()
        assertFalse(bars.isAppearanceLightStatusBars)
        assertTrue(saved().bool("appDarkMode"))
    }

    @Test
    fun restoringAnExportedBackupDropsALaterTask() {
        // FileProvider caches the roots it resolved statically, but Robolectric gives each test a
        // new data folder, so the cache is cleared for Sharing to find this test's folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        openSettings()
        click("Export backup")
        val chooser = shadowOf(compose.activity).nextStartedActivity
        @Suppress("DEPRECATION")
        val backup = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        saveAndReload { it.saveTodo(Todo(title = "Read chapter 3")) }
        assertEquals(1, saved().todos.size)
        restore(backup)
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Restore").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Restore").performClick()
        assertTrue(saved().todos.isEmpty())
    }

    @Test
    fun restoringAFileThatIsNotABackupShowsTheError() {
        openSettings()
        val file = File(compose.activity.cacheDir, "notes.json").apply { writeText("""{"swatplanBackupVersion": 2}""") }
        restore(Uri.fromFile(file))
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Not a SwatPlan backup").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun resetEmptiesTasksAndTimetable() {
        openSettings()
        saveAndReload { it.saveChoices(listOf(Choice("CPSC 035|Data Structures", "CPSC035-01"))); it.saveTodo(Todo(title = "Lab 1")) }
        click("Reset all data")
        compose.onNodeWithText("Reset").performClick()
        saved().let { assertTrue(it.todos.isEmpty() && it.choices.isEmpty()) }
    }
}
