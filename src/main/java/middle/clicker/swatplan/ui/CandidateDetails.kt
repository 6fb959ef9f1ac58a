/*
 * Draws one solver candidate inside a column: a header with its position and fit, summary figures,
 * a week view, one line per course and a save button. The penalizeLow setting read from the store
 * decides whether the low-rating warning appears. Saving passes onSaved the result of calling
 * reference() on each choice, not the choices themselves.
 */
package middle.clicker.swatplan.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import middle.clicker.swatplan.data.Candidate
import middle.clicker.swatplan.data.Choice
import middle.clicker.swatplan.data.PlannerStore
import middle.clicker.swatplan.data.SearchResult

@Composable
internal fun ColumnScope.CandidateDetails(candidate: Candidate, store: PlannerStore, onSaved: (List<Choice>) -> Unit, found: SearchResult) {
    Row {
        // The number shown is the candidate's index in found.candidates plus one; a candidate not
        // in that list would show as Option 0.
        Text("Option ${found.candidates.indexOf(candidate) + 1}", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
        // toInt truncates, so a score of 0.876 shows as 87%.
        Text("${(candidate.score * 100).toInt()}% fit", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
    }
    Text("${candidate.dayCount} class days · ${candidate.choices.size} courses", color = MaterialTheme.colorScheme.onSurfaceVariant)
    MiniWeek(candidate.choices)
    // A null average shows "unrated"; otherwise one decimal is kept, so 3.84 shows as 3.8/5.
    Text("Balance ${(candidate.balance * 100).toInt()}% · Professors ${candidate.professorAverage?.let { String.format("%.1f/5", it) } ?: "unrated"}", style = MaterialTheme.typography.bodySmall)
    // The warning needs both a flagged course and the penalizeLow setting turned on.
    if (candidate.lowCourseIDs.isNotEmpty() && store.bool("penalizeLow")) Text("Includes a professor below your rating threshold", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    candidate.choices.forEach { Text("${it.course.code} · ${it.option.sectionLabel} · ${it.option.instructor}", style = MaterialTheme.typography.bodySmall) }
    Button({ onSaved(candidate.choices.map { it.reference() }) }, Modifier.fillMaxWidth()) { Text("Save This Option") }
}
