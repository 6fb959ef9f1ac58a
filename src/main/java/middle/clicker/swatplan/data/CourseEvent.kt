package middle.clicker.swatplan.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

data class CourseEvent(val course: Course, val option: CourseOption, val meeting: Meeting, val day: LocalDate) {
    /**
     * Minutes are added to the local midnight before the zone is applied, so on DST-change days the
     * start keeps its wall-clock time.
     */
    val start: Instant get() = day.atStartOfDay().plusMinutes(meeting.startMinutes.toLong()).atZone(ZoneId.systemDefault()).toInstant()
}
