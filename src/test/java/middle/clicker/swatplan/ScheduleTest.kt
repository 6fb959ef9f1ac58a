/*
 * UI tests for the schedule: the day list, a class's details page and the PDF export. Each test
 * calls open() with section ids, which saves those choices and two CPSC 035 tasks through
 * PlannerStore and recreates the activity; it then picks a day with pickDay() and reads every
 * shown text with texts(). The export test opens the written PDF with PDFBox and reads the chooser
 * intent from the shadow activity.
 */
package middle.clicker.swatplan

import android.content.Intent
import androidx.core.content.FileProvider
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import middle.clicker.swatplan.data.Choice
import middle.clicker.swatplan.data.PlannerStore
import middle.clicker.swatplan.data.Todo
import middle.clicker.swatplan.data.dayInstant
import middle.clicker.swatplan.data.monday
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScheduleTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    // Saves a timetable of these sections, a 10:30 task for CPSC 035 due this Monday and a done
    // one, then starts the app again so it reads them.
    private fun open(vararg options: String): PlannerStore {
        val store = PlannerStore(compose.activity)
        // Each section id is looked up among the courses' options to find its course; first()
        // throws if none offers it.
        store.saveChoices(options.map { id -> Choice(store.courses.first { c -> c.options.any { it.id == id } }.id, id) })
        // startMinutes 630 and endMinutes 690 are 10:30 and 11:30.
        store.saveTodo(Todo(title = "Problem set", courseID = "CPSC 035|Data Structures", dueDate = dayInstant(monday()), startMinutes = 630, endMinutes = 690))
        // A completed task, so the details page can be checked to list only open ones.
        store.saveTodo(Todo(title = "Old quiz", isCompleted = true, courseID = "CPSC 035|Data Structures"))
        compose.activityRule.scenario.recreate()
        return store
    }

    /**
     * The unmerged tree lists each Text node on its own, in tree order, which the time-order check
     * relies on.
     */
    private fun texts() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    /**
     * The current day's chip reads Today instead of its short name, so the label depends on the
     * day the test runs.
     */
    private fun pickDay(day: DayOfWeek) = compose.onNodeWithText(
        if (LocalDate.now().dayOfWeek == day) "Today" else day.getDisplayName(TextStyle.SHORT, Locale.getDefault())
    ).performScrollTo().performClick()

    @Test
    fun dayListsItsClassesAndTasksInTimeOrder() {
        open("CPSC035-01", "PHIL012-01", "CPSC021-02")
        pickDay(DayOfWeek.MONDAY)
        val monday = texts()
        val order = listOf("CPSC 035", "Problem set", "PHIL 012")
        // Filtering keeps screen order: CPSC 035 at 9:00, then the 10:30 task, then PHIL 012.
        assertEquals(order, monday.filter { it in order })
        // The range uses an en dash and must match exactly; CPSC 021 section 02 has no Monday
        // meeting.
        assertTrue("10:30 AM–11:30 AM" in monday && "CPSC 021" !in monday)
        pickDay(DayOfWeek.TUESDAY)
        assertTrue("CPSC 021" in texts() && "CPSC 035" !in texts())
        pickDay(DayOfWeek.SUNDAY)
        // No chosen section meets on Sunday.
        compose.onNodeWithText("Nothing on this day").assertExists()
    }

    @Test
    fun classOpensDetailsWithRatingsMeetingsAndOpenTasks() {
        open("CPSC035-01", "PHIL012-01")
        pickDay(DayOfWeek.MONDAY)
        compose.onNodeWithText("CPSC 035").performClick()
        val details = texts()
        // Instructor, average rating and rating count are joined into one line.
        assertTrue("Maya Lin · 4.6/5 from 31 ratings" in details && "Computer Science" in details)
        assertTrue("Mon 9:00 AM–9:50 AM · Science Center 240" in details)
        // Only the open task is listed; the completed Old quiz is left out.
        assertTrue("Problem set" in details && "Old quiz" !in details)
        compose.onNodeWithContentDescription("Back").performClick()
        pickDay(DayOfWeek.MONDAY)
        compose.onNodeWithText("PHIL 012").performClick()
        // PHIL 012 has no ratings, so it shows unrated.
        compose.onNodeWithText("unrated").assertExists()
        // "Add task" opens the editor with this course chosen; the saved task is listed under it.
        compose.onNodeWithText("Add task").performScrollTo().performClick()
        compose.onNodeWithText("New task").assertExists()
        // The course must show inside the dialog, not only on the details page behind it.
        compose.onNode(hasText("PHIL 012") and hasAnyAncestor(isDialog())).assertExists()
        compose.onNodeWithText("Title").performTextInput("Read Plato")
        compose.onNodeWithText("Save").performClick()
        // Saving closes the dialog.
        compose.onNodeWithText("New task").assertDoesNotExist()
        compose.onNodeWithText("Read Plato").assertExists()
    }

    @Test
    fun sharesEveryCourseAsAPdf() {
        val store = open("CPSC035-01", "CPSC021-01", "MATH027-01", "MATH015-01", "ECON001-01", "ECON011-01", "PHIL001T-01", "PHIL012-01")
        // FileProvider keeps the roots of its first use in this JVM, but each test has a new cache.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        compose.onNodeWithContentDescription("Share PDF").performClick()
        val file = File(compose.activity.cacheDir, "exports/SwatPlan-schedule.pdf")
        Loader.loadPDF(file).use { pdf ->
            assertEquals(2, pdf.numberOfPages)
            val text = PDFTextStripper().getText(pdf)
            // Each course must appear as code and title joined by a middle dot; the code is the
            // failure message.
            store.courses.forEach { assertTrue(it.code, "${it.code} · ${it.title}" in text) }
        }
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The shared intent inside the chooser must carry the PDF type.
        assertEquals("application/pdf", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
    }
}
