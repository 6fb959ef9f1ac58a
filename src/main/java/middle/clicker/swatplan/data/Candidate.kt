/*
 * Holds one scored combination of course choices, with a derived id and a count of meeting days.
 */
package middle.clicker.swatplan.data

data class Candidate(
    val choices: List<ResolvedChoice>,
    val score: Double,
    val balance: Double,
    val professorAverage: Double?,
    val timeScore: Double,
    val lowCourseIDs: Set<String>
) {
    val id: String get() = choices.joinToString("||") { "${it.course.id}|${it.option.id}" }
    /**
     * Counts distinct weekdays across every chosen option's meetings.
     */
    val dayCount: Int get() = choices.flatMap { it.option.meetings }.map(Meeting::weekday).distinct().size
}
