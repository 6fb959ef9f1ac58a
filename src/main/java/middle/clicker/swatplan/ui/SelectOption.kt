/*
 * Sets option as the course's selected option, replacing any earlier one, by assigning a new map
 * to the state.
 */
package middle.clicker.swatplan.ui

import androidx.compose.runtime.MutableState
import middle.clicker.swatplan.data.Course
import middle.clicker.swatplan.data.CourseOption

internal fun selectOption(selectedState: MutableState<Map<String, String>>, course: Course, option: CourseOption) {
    selectedState.value = selectedState.value + (course.id to option.id)
}
