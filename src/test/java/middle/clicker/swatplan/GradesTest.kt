/*
 * Drives the Grades screen under Robolectric as a user would, entering scores and checking the
 * averages, estimates and letters shown and the gradebook JSON that PlannerStore saves. Each test
 * begins with show(), which recreates the activity so it reads anything saved beforehand, then
 * goes Tasks then Grades. scrollTo and tap scroll the one scrollable list to a node before
 * touching it, and enter fills whichever score dialog is open.
 */
package middle.clicker.swatplan

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import org.json.JSONObject
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextDecoration
import middle.clicker.swatplan.data.PlannerStore
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GradesTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    // Opens Grades as a user does, from the Tasks tab; the new activity reads the saved planner.
    private fun show() {
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("Tasks").performClick()
        compose.onNodeWithText("Grades").performClick()
    }

    // Scrolls the grades list to the text, failing when no item shows it.
    private fun scrollTo(text: String) = compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))

    // Scrolls to and taps the control labelled label, in the card that shows title when one is given.
    private fun tap(label: String, title: String? = null) {
        // With a title, the label must sit under a parent that also has a child showing the title,
        // so Score in the First midterm card is picked over other Score buttons.
        val node = if (title == null) hasText(label) else hasText(label) and hasParent(hasAnyChild(hasText(title)))
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(node)
        // performScrollToNode only brings the node into view; the click needs its own lookup.
        compose.onNode(node).performClick()
    }

    // Fills the open score dialog and saves it.
    private fun enter(name: String?, value: String) {
        // A null name leaves the Name field alone, as for the midterm and participation dialogs.
        if (name != null) compose.onNodeWithText("Name").performTextReplacement(name)
        compose.onNodeWithText("Percentage").performTextReplacement(value)
        compose.onNodeWithText("Save").performClick()
    }

    /**
     * True when the node's laid-out text is drawn with a line-through, which marks a dropped score
     * here.
     */
    private fun SemanticsNodeInteraction.struck(): Boolean {
        val layouts = mutableListOf<TextLayoutResult>()
        // The action fills layouts with the node's current text layout; a node without it throws
        // on the !!.
        fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        return layouts.first().layoutInput.style.textDecoration == TextDecoration.LineThrough
    }

    @Test
    fun math27ScoresDropTheLowestTwoAndFeedTheEstimate() {
        show()
        compose.onNodeWithText("MATH 027").performClick()
        listOf("HW1" to "90", "HW2" to "80", "HW3" to "70").forEach { (name, value) ->
            tap("Add Score")
            enter(name, value)
        }
        // Dropping the lowest two of 90, 80 and 70 leaves only 90, so the average is 90.0%, not
        // 80.0%.
        scrollTo("Average: 90.0%")
        // Each name is scrolled into view before its style is read: HW1 kept, HW2 and HW3 struck.
        assertEquals(listOf(false, true, true), listOf("HW1", "HW2", "HW3").map { scrollTo(it); compose.onNodeWithText(it).struck() })
        tap("Score", "First midterm")
        enter(null, "85")
        // (90 × 0.2 + 85 × 0.15) / 0.35 = 87.9
        scrollTo("87.9%")
        // An 87.9% estimate shows the letter B.
        scrollTo("B")
        tap("Participation (up to +3 points)")
        enter(null, "100")
        // Full participation adds the full 3 points: 87.86 + 3 = 90.86, shown as 90.9% and an A.
        scrollTo("90.9%")
        scrollTo("A")
    }

    @Test
    fun editingAndClearingAScoreChangeTheEstimateAndBadInputSavesNothing() {
        show()
        compose.onNodeWithText("MATH 027").performClick()
        tap("Add Score")
        // A blank name, then 120, each leave the dialog open with the error; only the third entry
        // saves.
        enter("", "90")
        compose.onNodeWithText("Enter a name and a percentage from 0 to 100.").assertExists()
        enter("HW1", "120")
        compose.onNodeWithText("Enter a name and a percentage from 0 to 100.").assertExists()
        enter("HW1", "90")
        scrollTo("Average: 90.0%")
        tap("Edit")
        enter("HW1", "75")
        scrollTo("Average: 75.0%")
        tap("Edit")
        compose.onNodeWithText("Clear Score").performClick()
        scrollTo("No scores yet")
        // Checks the saved JSON too: clearing removes the score from homeworkScores instead of
        // keeping an empty entry.
        assertEquals(0, PlannerStore(compose.activity).grade("math27Gradebook").getJSONArray("homeworkScores").length())
    }

    @Test
    fun proficientStandardsCountTowardTheCs35LetterAndSurviveARestart() {
        // Standards are saved before show() so the recreated activity loads them; the trailing
        // lambda rethrows whatever it is given, failing the test at once.
        val store = PlannerStore(compose.activity)
        // Ten standards, four of them STAR, already proficient: 10 QQ is one short of a D-.
        for (id in 0..9) store.saveStandardProgress("cs35Gradebook", JSONObject().put("standardID", id).put("status", "proficient")) { throw it }
        show()
        tap("Add Score")
        enter("Lab 1", "96")
        // Lab 1 at 96% plus the ten saved standards give 10 of 22 QQ and 4 of 9 STAR, still NC.
        scrollTo("10 / 22 QQ · 4 / 9 STAR")
        scrollTo("NC")
        // Marks standard 10, "Priority queues", Proficient from its own menu.
        tap("Not reviewed", "Priority queues")
        // Standards 0 to 9 already show Proficient, so the last match is taken as the open menu's
        // item.
        compose.onAllNodesWithText("Proficient").onLast().performClick()
        // Standard 10 counts as QQ and STAR, so both rise by one and 11 QQ reaches D-.
        scrollTo("11 / 22 QQ · 5 / 9 STAR")
        scrollTo("D-")
        tap("Target: A")
        compose.onNodeWithText("B+").performClick()
        // B+ needs 19 QQ and 8 STAR: 19 − 11 leaves 8 QQ missing and 8 − 5 leaves 3 STAR, while
        // 96% already meets the 83% lab mark.
        scrollTo("Target needs 19 QQ, 8 STAR, and 83% in labs. Missing 8 QQ and 3 STAR.")
        // Grades are kept in the planner file: a new store (a restarted app) reads them back.
        val book = PlannerStore(store.context).grade("cs35Gradebook")
        // standardStates is keyed by the standard id written as a string.
        assertEquals("proficient", book.getJSONObject("standardStates").getString("10"))
        assertEquals("B+", book.getString("targetLetter"))
    }
}
