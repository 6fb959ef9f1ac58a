package middle.clicker.swatplan.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import middle.clicker.swatplan.data.Choice
import middle.clicker.swatplan.data.SearchResult

/** Holds the setup selection, query, department filter and search result state. */
class SetupState(initial: List<Choice>) {
    // Selected option ID per course ID.
    val selectedState: MutableState<Map<String, String>> =
        mutableStateOf(initial.associate { it.courseID to it.optionID })
    val queryState: MutableState<String> = mutableStateOf("")
    /**
     * The filter starts at the "All subjects" label, not an empty string.
     */
    val departmentState: MutableState<String> = mutableStateOf("All subjects")
    /**
     * Starts null; clearSelectionIfUnscheduled also resets it to null when there is no schedule.
     */
    val resultState: MutableState<SearchResult?> = mutableStateOf(null)
}
