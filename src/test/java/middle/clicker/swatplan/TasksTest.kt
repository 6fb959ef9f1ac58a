/*
 * UI tests of the Tasks screen over data written by a seeding rule before MainActivity starts.
 * They cover the task editor's checks and saved fields, card actions such as complete, reopen and
 * move to the next day, manual ordering by buttons and by dragging, and CSV import and export
 * through the document picker and the share chooser. Each check reads PlannerStore again from
 * disk, so it sees what the app wrote rather than what the screen shows.
 */
package middle.clicker.swatplan

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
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
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import androidx.core.content.FileProvider
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import middle.clicker.swatplan.data.Choice
import middle.clicker.swatplan.data.PlannerStore
import middle.clicker.swatplan.data.Todo
import middle.clicker.swatplan.data.dayInstant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class TasksTest {
    /**
     * A getter, so each use fetches the application Robolectric made for the running test.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    // A returning user: a saved timetable and two open tasks, written before the app starts.
    @get:Rule(order = 0) val seed = object : ExternalResource() {
        // Rule order 0 runs before the compose rule (order 1), so these files exist when the
        // activity starts and loads them.
        override fun before() = PlannerStore(app).run {
            // The one saved course is CPSC 035, the course the editor later offers.
            saveChoices(listOf(Choice("CPSC 035|Data Structures", "CPSC035-01")))
            saveTodos(listOf(task("Essay", 14), task("Problem set", 15)))
        }
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The due date is stored as the Instant that dayInstant gives for that September day.
     */
    private fun task(title: String, day: Int) = Todo(title = title, dueDate = dayInstant(LocalDate.of(2026, 9, day)))
    /**
     * This reads a fresh store, so it sees only what the app has written; it is null when no task
     * has the title.
     */
    private fun saved(title: String) = PlannerStore(app).todos.firstOrNull { it.title == title }
    // scroll brings the node into view first, for nodes inside a scrolling list or dialog.
    private fun tap(text: String, scroll: Boolean = false) = compose.onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()
    private fun tapIcon(description: String) = compose.onNodeWithContentDescription(description).performClick()
    /**
     * Replacement overwrites the field's whole text, so retyping a rejected date discards the bad
     * value.
     */
    private fun type(label: String, value: String) = compose.onNodeWithText(label).performScrollTo().performTextReplacement(value)
    private fun openCard(title: String) {
        // The task list is the node that can scroll to an index, so it is scrolled until the card
        // is composed and on screen.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(title))
        tap(title)
    }
    /**
     * More than one node shows "Tasks"; the first one is tapped.
     */
    private fun openTasks() = compose.onAllNodesWithText("Tasks")[0].performClick()

    @Test
    fun editorAddsEditsAndDeletesATaskAndRefusesUnreadableFields() {
        openTasks()
        tapIcon("Add task")
        tap("Save")
        compose.onNodeWithText("Enter a title.").assertExists()
        type("Title", "Lab report")
        type("Due date (YYYY-MM-DD)", "2026-09-3x")
        tap("Save")
        compose.onNodeWithText("Enter the due date as YYYY-MM-DD.").assertExists()
        type("Due date (YYYY-MM-DD)", "2026-09-30")
        type("Start time (HH:MM)", "09:00")
        tap("Save")
        compose.onNodeWithText("Enter both a start and an end time, the start first.").assertExists()
        // None of the three refusals wrote anything.
        assertEquals(null, saved("Lab report"))
        type("End time (HH:MM)", "10:30")
        // The expected ["lab", "cs"] shows that tags are trimmed and that "Lab" is dropped as a
        // repeat of "lab".
        type("Tags, comma separated", "lab, cs, Lab")
        type("Reminder date (YYYY-MM-DD)", "2026-09-29")
        type("Reminder time (HH:MM)", "20:00")
        // The course field shows "No course" until a course is chosen; it may sit below the fold.
        tap("No course", true)
        tap("CPSC 035")
        tap("Save")
        val added = saved("Lab report")!!
        assertEquals("CPSC 035|Data Structures", added.courseID)
        assertEquals(LocalDate.of(2026, 9, 30), added.dueDay)
        // Times are minutes after midnight: 09:00 is 9 × 60 = 540, and 10:30 is 10 × 60 + 30 =
        // 630.
        assertEquals(listOf(540, 630), listOf(added.startMinutes, added.endMinutes))
        assertEquals(listOf("lab", "cs"), added.tags)
        // The reminder is read in the device's time zone.
        assertEquals(LocalDateTime.of(2026, 9, 29, 20, 0).atZone(ZoneId.systemDefault()).toInstant(), added.reminderDate)

        openCard("Lab report")
        type("Title", "Lab report 2")
        tap("Save")
        assertEquals(added.copy(title = "Lab report 2"), saved("Lab report 2"))

        openCard("Lab report 2")
        tap("Delete")
        // Only the two seeded tasks remain, in their order.
        assertEquals(listOf("Essay", "Problem set"), PlannerStore(app).todos.map { it.title })
    }

    // A taller screen, so both cards and their buttons are in view.
    @Test @Config(qualifiers = "w411dp-h891dp")
    fun cardsCompleteReopenRescheduleAndReorder() {
        openTasks()
        tapIcon("Complete Essay")
        // Completing a task sets both the flag and its time; reopening at 416 clears both.
        assertTrue(saved("Essay")!!.run { isCompleted && completedAt != null })
        tapIcon("Complete Problem set")
        compose.onNodeWithText("All caught up!").assertExists()
        tapIcon("Reopen Essay")
        assertTrue(saved("Essay")!!.run { !isCompleted && completedAt == null })
        compose.onNodeWithText("All caught up!").assertDoesNotExist()
        // Problem set is reopened as well, so both cards are open for the steps below.
        tapIcon("Reopen Problem set")

        // Essay moves to the 15th and, by due date, still comes first.
        compose.onAllNodesWithText("Move to next day")[0].performClick()
        assertEquals(LocalDate.of(2026, 9, 15), saved("Essay")!!.dueDay)

        tap("Manual order")
        tapIcon("Move Problem set up")
        // Move up gives the moved task order 0.0 and pushes the other task to 1.0.
        assertEquals(listOf(0.0, 1.0), listOf(saved("Problem set")!!.sortOrder, saved("Essay")!!.sortOrder))
        // Problem set is now first: hold its handle and drag it down one card.
        val handle = compose.onAllNodesWithContentDescription("Hold and drag to reorder", useUnmergedTree = true)[0]
        handle.performTouchInput { down(center) }
        // The clock advances a full second while the finger is down, long enough to count as a
        // hold before the drag starts.
        compose.mainClock.advanceTimeBy(1_000)
        handle.performTouchInput { moveBy(Offset(0f, 140.dp.toPx())); up() }
        // The drag swaps the two tasks back, so Essay is at 0.0 again.
        assertEquals(listOf(0.0, 1.0), listOf(saved("Essay")!!.sortOrder, saved("Problem set")!!.sortOrder))

        tap("Grades")
        compose.onNodeWithText("0 / 22 QQ · 0 / 9 STAR").assertExists()
    }

    @Test
    fun importSkipsDuplicatesAndExportKeepsTheTickedFields() {
        openTasks()
        tapIcon("Task files")
        tap("Import tasks")
        val activity = shadowOf(compose.activity)
        // The tap above started the picker; its intent is what the result must answer.
        val picker = activity.nextStartedActivityForResult
        val uri = Uri.parse("content://files/tasks.csv")
        // Robolectric's resolver serves these CRLF rows for the URI: Essay repeats the seeded
        // task, while Quiz and Reading are new, which gives "Added 2" and "Skipped 1".
        shadowOf(app.contentResolver).registerInputStream(uri, "title,due_date,tags\r\nEssay,2026-09-14,\r\nQuiz,2026-09-20,cs\r\nReading,,\r\n".byteInputStream())
        activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Added 2 tasks. Skipped 1 duplicates.").fetchSemanticsNodes().isNotEmpty() }
        tap("OK")
        // Imported tasks follow the existing ones, in file order.
        assertEquals(listOf("Essay", "Problem set", "Quiz", "Reading"), PlannerStore(app).todos.map { it.title })

        tapIcon("Task files")
        tap("Export tasks")
        // Each tap toggles a box; after these five, the header at 460 lists only the fields still
        // ticked.
        listOf("Course details", "Calendar times", "Completion date", "Reminder date", "Manual position").forEach { tap(it, true) }
        // FileProvider keeps the roots of its first use in this JVM, but each test has a new cache.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        tap("Export")
        // Export hands the file to a share chooser.
        assertEquals(Intent.ACTION_CHOOSER, activity.nextStartedActivity.action)
        val csv = File(app.cacheDir, "exports/SwatPlan-tasks.csv").readText().lines()
        assertEquals("\"id\",\"title\",\"is_completed\",\"due_date\",\"tags\"", csv[0])
        // Row 3 is Quiz, after the header, Essay and Problem set; every value is quoted.
        assertTrue(csv[3].endsWith("\"Quiz\",\"false\",\"2026-09-20\",\"cs\""))
    }
}
