package middle.clicker.swatplan.ui

import middle.clicker.swatplan.data.CourseEvent
import middle.clicker.swatplan.data.Todo

internal data class TimelineEntry(
    val minute: Int,
    val event: CourseEvent? = null,
    val todo: Todo? = null
)
