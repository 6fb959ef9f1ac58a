package middle.clicker.swatplan.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

data class CourseEvent(val course: Course, val option: CourseOption, val meeting: Meeting, val day: LocalDate) {
    /**
     * On DST-change days, adding minutes to midnight shifts the wall-clock start an hour.
     */
    val start: Instant get() = day.atStartOfDay(ZoneId.systemDefault()).plusMinutes(meeting.startMinutes.toLong()).toInstant()
}
