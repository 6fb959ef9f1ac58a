package middle.clicker.swatplan

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import kotlin.math.abs
import org.json.JSONObject
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextDecoration
import androidx.test.core.app.ApplicationProvider
import middle.clicker.swatplan.data.PlannerStore
import middle.clicker.swatplan.ui.GradesScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GradesTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val errors = mutableListOf<String>()

    private fun show(): PlannerStore {
        val store = PlannerStore(ApplicationProvider.getApplicationContext())
        compose.runOnUiThread { compose.activity.setContent { GradesScreen(store) { errors += it } } }
        return store
    }

    private fun scrollTo(text: String) = compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))

    private fun top() = compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)

    // Fills the open score dialog and saves it.
    private fun enter(name: String?, value: String) {
        if (name != null) compose.onNodeWithText("Name").performTextReplacement(name)
        compose.onNodeWithText("Percentage").performTextReplacement(value)
        compose.onNodeWithText("Save").performClick()
    }

    private fun SemanticsNodeInteraction.struck(): Boolean {
        val layouts = mutableListOf<TextLayoutResult>()
        fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        return layouts.first().layoutInput.style.textDecoration == TextDecoration.LineThrough
    }

    @Test
    fun math27ScoresDropTheLowestTwoAndFeedTheEstimate() {
        show()
        compose.onNodeWithText("MATH 027").performClick()
        listOf("HW1" to "90", "HW2" to "80", "HW3" to "70").forEach { (name, value) ->
            compose.onNodeWithText("Add Score").performClick()
            enter(name, value)
        }
        compose.onNodeWithText("Average: 90.0%").assertExists()
        assertEquals(listOf(false, true, true), listOf("HW1", "HW2", "HW3").map { scrollTo(it); compose.onNodeWithText(it).struck() })
        scrollTo("First midterm")
        compose.onAllNodesWithText("Score")[1].performClick()
        enter(null, "85")
        top()
        // (90 × 0.2 + 85 × 0.15) / 0.35 = 87.9
        compose.onNodeWithText("87.9%").assertExists()
        compose.onNodeWithText("B").assertExists()
        scrollTo("Participation (up to +3 points)")
        compose.onNodeWithText("Participation (up to +3 points)").performClick()
        enter(null, "100")
        top()
        compose.onNodeWithText("90.9%").assertExists()
        compose.onNodeWithText("A").assertExists()
    }

    @Test
    fun editingAndClearingAScoreChangeTheEstimateAndBadInputSavesNothing() {
        val store = show()
        compose.onNodeWithText("MATH 027").performClick()
        compose.onNodeWithText("Add Score").performClick()
        enter("", "90")
        compose.onNodeWithText("Enter a name and a percentage from 0 to 100.").assertExists()
        enter("HW1", "120")
        compose.onNodeWithText("Enter a name and a percentage from 0 to 100.").assertExists()
        enter("HW1", "90")
        compose.onNodeWithText("Average: 90.0%").assertExists()
        compose.onNodeWithText("Edit").performClick()
        enter("HW1", "75")
        compose.onNodeWithText("Average: 75.0%").assertExists()
        compose.onNodeWithText("Edit").performClick()
        compose.onNodeWithText("Clear Score").performClick()
        compose.onNodeWithText("No scores yet").assertExists()
        assertEquals(0, store.grade("math27Gradebook").getJSONArray("homeworkScores").length())
        assertEquals(emptyList<String>(), errors)
    }

    @Test
    fun proficientStandardsCountTowardTheCs35LetterAndSurviveARestart() {
        val store = PlannerStore(ApplicationProvider.getApplicationContext())
        // Ten standards, four of them STAR, already proficient: 10 QQ is one short of a D-.
        for (id in 0..9) store.saveStandardProgress("cs35Gradebook", JSONObject().put("standardID", id).put("status", "proficient")) { throw it }
        show()
        compose.onNodeWithText("Add Score").performClick()
        enter("Lab 1", "96")
        compose.onNodeWithText("10 / 22 QQ · 4 / 9 STAR").assertExists()
        compose.onNodeWithText("NC").assertExists()
        // Marks standard 10, "Priority queues", Proficient from its own menu.
        scrollTo("Priority queues")
        val y = compose.onNodeWithText("Priority queues").fetchSemanticsNode().boundsInRoot.center.y
        val menus = compose.onAllNodesWithText("Not reviewed")
        menus[menus.fetchSemanticsNodes().indexOfFirst { abs(it.boundsInRoot.center.y - y) < 40f }].performClick()
        compose.onAllNodesWithText("Proficient").onLast().performClick()
        top()
        compose.onNodeWithText("11 / 22 QQ · 5 / 9 STAR").assertExists()
        compose.onNodeWithText("D-").assertExists()
        compose.onNodeWithText("Target: A").performClick()
        compose.onNodeWithText("B+").performClick()
        compose.onNodeWithText("Target needs 19 QQ, 8 STAR, and 83% in labs. Missing 8 QQ and 3 STAR.").assertExists()
        // Grades are kept in the planner file: a new store (a restarted app) reads them back.
        val book = PlannerStore(store.context).grade("cs35Gradebook")
        assertEquals("proficient", book.getJSONObject("standardStates").getString("10"))
        assertEquals("B+", book.getString("targetLetter"))
    }
}
