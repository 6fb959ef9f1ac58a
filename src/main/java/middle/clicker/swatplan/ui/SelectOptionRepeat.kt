/*
 * Like selectOption, this puts the course-to-option pair into a new map, overwriting that course's
 * entry, and assigns it to the state.
 */
package middle.clicker.swatplan.ui

import androidx.compose.runtime.MutableState
import middle.clicker.swatplan.data.Course
import middle.clicker.swatplan.data.CourseOption

internal fun selectOptionRepeat(selectedState: MutableState<Map<String, String>>, course: Course, option: CourseOption) {
    selectedState.value = selectedState.value + (course.id to option.id)
}
