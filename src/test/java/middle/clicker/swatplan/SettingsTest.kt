package middle.clicker.swatplan

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import java.io.File
import middle.clicker.swatplan.data.Choice
import middle.clicker.swatplan.data.PlannerStore
import middle.clicker.swatplan.data.ScheduleSolver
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

    private fun firstOption(code: String) = saved().let { store ->
        ScheduleSolver.solve(store.courses.filter { it.code == code }, store.blocks, store.ranking(), store.lookup).candidates.map { it.choices[0].option.id }
    }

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
        // CPSC 035 section 01 meets Mon/Wed/Fri 9:00–9:50.
        assertEquals(listOf("CPSC035-02", "CPSC035-03"), firstOption("CPSC 035").sorted())
    }

    @Test
    fun preferredTimeReordersOptions() {
        openSettings()
        // Section 02's instructor rates higher; section 01 meets in the morning.
        assertEquals("ECON001-02", firstOption("ECON 001")[0])
        // The chips scroll sideways, so the page is scrolled to the field below them.
        compose.onNodeWithText("Morning from").performScrollTo()
        compose.onNodeWithText("Morning").performClick()
        assertEquals("ECON001-01", firstOption("ECON 001")[0])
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
