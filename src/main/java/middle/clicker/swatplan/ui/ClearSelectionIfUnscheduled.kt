package middle.clicker.swatplan.ui

/** Clears the setup selections and search result when there is no schedule. */
internal fun clearSelectionIfUnscheduled(hasSchedule: Boolean, setupState: SetupState) {
    // Only the selections and the result reset; the query and department filter stay.
    if (!hasSchedule) {
        setupState.selectedState.value = emptyMap()
        setupState.resultState.value = null
    }
}
