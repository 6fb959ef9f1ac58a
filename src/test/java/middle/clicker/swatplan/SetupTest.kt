/*
 * Drives MainActivity's setup screens end to end under Robolectric, then reads back from
 * PlannerStore the choices the app saved. One path builds a timetable from picked courses and
 * saves a ranked option. Another enters sections by hand, where the tests cover both answers to
 * the clash question. A third draws a timetable onto a bitmap, writes it to a PNG and returns it
 * as the document picker's result, so the import reads a real image.
 */
package middle.clicker.swatplan

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.io.File
import middle.clicker.swatplan.data.PlannerStore
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics makes Canvas.drawText put real pixels into the bitmap that the import reads. The
 * tall screen suits tests that click nodes without scrolling to them first.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h1600dp")
class SetupTest {
    /**
     * The rule launches a fresh MainActivity for each test, and compose.activity is that instance.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * fetchSemanticsNodes returns an empty list when nothing matches, so this answers false rather
     * than failing the way assertExists would; substring lets a short phrase match a longer
     * message.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * waitUntil keeps polling shown for up to 60 seconds and throws a timeout once that passes.
     */
    private fun await(text: String) = compose.waitUntil(60_000) { shown(text) }
    // The option ids of the timetable the app saved, read back from its file.
    private fun saved() = PlannerStore(compose.activity.applicationContext).choices.map { it.optionID }.toSet()

    @Test
    fun buildsATimetableAndSavesARankedOption() {
        click("Build a timetable")
        // With a department that has none of the search's courses, "Clear department" lists them again.
        val search = compose.onNode(hasSetTextAction()).apply { performTextInput("Brennan") }
        click("All subjects"); click("Mathematics"); click("Clear department")
        assertEquals(true, shown("All subjects") && shown("PHIL 001T"))
        search.performTextClearance()
        // A second tap on a course takes it out of the selection again.
        listOf("CPSC 035", "CPSC 021", "MATH 027", "ECON 001", "ECON 001").forEach(::click)
        click("Find timetables · 3 courses")
        await("Save This Option")
        // Several buttons can carry this label; the first one is tapped.
        compose.onAllNodesWithText("Save This Option")[0].performClick()
        compose.waitForIdle()
        // The saved ids look like "CPSC035-01", so substringBefore('-') keeps only the course part
        // to compare.
        assertEquals(setOf("CPSC035", "CPSC021", "MATH027"), saved().map { it.substringBefore('-') }.toSet())
        // Once an option is saved, the course chooser is no longer on screen.
        assertEquals(false, shown("Choose your courses"))
    }

    private fun pickClashingSections() {
        click("Enter my timetable")
        // CPSC 021 §01 and MATH 027 §01 both meet Mon/Wed/Fri 10:30.
        click("Section 01 · Okafor, Daniel")
        click("Section 01 · Hartley, James")
        // With two clashing sections, this save stops at a question offering "Save anyway" and
        // "Review".
        click("Save 2 courses")
    }

    @Test
    fun enteredSectionsThatClashAskFirstAndSaveAnyway() {
        pickClashingSections()
        click("Save anyway")
        compose.waitForIdle()
        assertEquals(setOf("CPSC021-01", "MATH027-01"), saved())
    }

    @Test
    fun reviewKeepsTheClashUnsavedAndAClashFreePickSavesStraightAway() {
        pickClashingSections()
        click("Review")
        compose.waitForIdle()
        // Choosing Review closes the question without writing any choice.
        assertEquals(emptySet<String>(), saved())
        // This picks MATH 027's other section in place of section 01, so the count stays at two
        // and the clash is gone.
        click("Section 02 · Novak, Elena")
        click("Save 2 courses")
        compose.waitForIdle()
        assertEquals(false, shown("This timetable conflicts"))
        assertEquals(setOf("CPSC021-01", "MATH027-02"), saved())
    }

    // Draws a timetable as a screenshot shows one: weekday headers over columns, and each code
    // (text, weekday, row) in its day's column, black on white and large enough to read.
    private fun importTimetable(vararg cells: Triple<String, Int, Int>) {
        // The 1500 px width gives five 300 px columns, one per weekday header.
        val bitmap = Bitmap.createBitmap(1500, 600, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
        val paint = Paint().apply { color = Color.BLACK; textSize = 44f; isAntiAlias = true }
        listOf("Mon", "Tue", "Wed", "Thu", "Fri").forEachIndexed { i, day -> canvas.drawText(day, 70f + 300 * i, 80f, paint) }
        // Day 2 falls in the Mon column because x = 30 + 300 * (day - 2); for ("CPSC 035", 3, 1),
        // x = 330 under "Tue" and y = 220 + 120 = 340, the second row.
        cells.forEach { (code, day, row) -> canvas.drawText(code, 30f + 300 * (day - 2), 220f + 120 * row, paint) }
        val file = File(compose.activity.cacheDir, "timetable.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The picker's answer comes back to the activity as the document picker would send it.
        click("Import a screenshot")
        // The click must come first so the activity has started the picker whose intent is
        // answered here.
        val activity = shadowOf(compose.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun importsAScreenshotIntoReviewWithTheSectionsWhoseDaysMatch() {
        importTimetable(
            Triple("MATH 027", 2, 0), Triple("MATH 027", 4, 0), Triple("MATH 027", 6, 0),
            Triple("CPSC 035", 3, 1), Triple("CPSC 035", 5, 1),
        )
        await("Review every section")
        assertEquals(false, shown("PHIL 012"))
        click("Save 2 courses")
        compose.waitForIdle()
        assertEquals(setOf("MATH027-01", "CPSC035-03"), saved())
    }

    @Test
    fun aScreenshotWithNoKnownCourseShowsTheError() {
        importTimetable(Triple("HIST 999", 3, 0))
        await("No Fall 2026 courses matched")
        // The progress message must be gone once the error shows.
        assertEquals(false, shown("Reading your timetable"))
    }
}
