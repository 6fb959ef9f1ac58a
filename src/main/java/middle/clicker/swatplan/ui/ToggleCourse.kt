package middle.clicker.swatplan.ui

import androidx.compose.runtime.MutableState
import middle.clicker.swatplan.data.Course

// Removes the course if selected, otherwise selects it with its first option.
internal fun toggleCourse(selectedState: MutableState<Map<String, String>>, course: Course) {
    // The map is copied so the state receives a new map instead of a mutated one.
    val next = selectedState.value.toMutableMap()
    // first() throws if the course has no options.
    if (next.containsKey(course.id)) next.remove(course.id) else next[course.id] = course.options.first().id
    selectedState.value = next
}
