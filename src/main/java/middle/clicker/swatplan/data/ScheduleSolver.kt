/*
 * Finds schedules by depth-first backtracking over one option per course, keeping the best-ranked
 * complete schedules up to resultLimit. Options that hit a blocked time are dropped first, and
 * courses are ordered so the one with the fewest options is tried first. The nested visit function
 * shares the chosen and placed lists, pushing before it recurses and popping after. Each complete
 * schedule is scored by score, which blends weekday balance, instructor ratings and time of day
 * into one weighted value. The search stops at nodeLimit visits or on a thread interrupt, and the
 * result says whether it was cut short.
 */
package middle.clicker.swatplan.data

import java.util.PriorityQueue
import kotlin.math.abs

object ScheduleSolver {
    fun solve(
        courses: List<Course>,
        blocks: List<BlockedTime>,
        ranking: Ranking,
        lookup: RatingLookup,
        nodeLimit: Int = 250_000,
        resultLimit: Int = 200
    ): SearchResult {
        // An empty course list gives no candidates and is not marked as limited.
        if (courses.isEmpty()) return SearchResult(emptyList(), false)

        // Courses with the fewest usable options are searched first
        val legalOptions = courses.map { course -> course to course.options.filter { option -> option.meetings.all { meeting -> blocks.none { it.overlaps(meeting) } } } }
            .sortedWith(compareBy<Pair<Course, List<CourseOption>>> { (_, options) -> options.size }.thenBy { (course, _) -> course.code })
        // If any course has no option clear of the blocks, no full schedule can exist.
        if (legalOptions.any { it.second.isEmpty() }) return SearchResult(emptyList(), false)

        var nodes = 0
        var limited = false
        var completed = 0
        // With ranking off, fewer days wins and then the lower id. With ranking on, the higher
        // score wins, and ties fall to balance, then professor average (a missing one counts as
        // 2.5), then time score, then id.
        val ranker = Comparator<Candidate> { a, b ->
            if (!ranking.enabled) {
                compareValuesBy(a, b, { it.dayCount }, { it.id })
            } else {
                var result = b.score.compareTo(a.score)
                if (result == 0 && ranking.balance > 0.0) result = b.balance.compareTo(a.balance)
                if (result == 0 && ranking.professors > 0.0) result = (b.professorAverage ?: 2.5).compareTo(a.professorAverage ?: 2.5)
                if (result == 0 && ranking.preferredTime != "none" && ranking.timeWeight > 0.0) result = b.timeScore.compareTo(a.timeScore)
                if (result == 0) result = a.id.compareTo(b.id)
                result
            }
        }
        // Worst-ranked candidate sits at the head so it can be evicted
        val top = PriorityQueue(resultLimit, ranker.reversed())
        val chosen = mutableListOf<ResolvedChoice>()
        val placed = mutableListOf<Meeting>()

        fun visit(index: Int) {
            // The limit is checked before counting, so no more than nodeLimit nodes are visited,
            // and setting limited unwinds every caller through the check after its recursive call.
            if (nodes >= nodeLimit || Thread.currentThread().isInterrupted) {
                limited = true
                return
            }
            nodes++
            if (index == legalOptions.size) {
                completed++
                val candidate = score(chosen.sortedBy { it.course.code }, ranking, lookup)
                if (top.size < resultLimit) top += candidate
                else if (ranker.compare(candidate, top.peek()) < 0) {
                    top.poll()
                    top += candidate
                }
                return
            }

            val (course, options) = legalOptions[index]
            for (option in options) {
                // Skips options whose meetings clash with meetings placed for earlier courses.
                if (option.meetings.any { meeting -> placed.any { meeting.overlaps(it) } }) continue
                chosen += ResolvedChoice(course, option)
                val previous = placed.size
                placed += option.meetings
                visit(index + 1)
                // Removes exactly the meetings this option added, so placed matches chosen again
                // before the next option is tried.
                while (placed.size > previous) placed.removeAt(placed.lastIndex)
                chosen.removeAt(chosen.lastIndex)
                if (limited) return
            }
        }
        visit(0)
        // The result is marked limited if the search stopped early or found more complete
        // schedules than it kept.
        return SearchResult(top.sortedWith(ranker), limited || completed > resultLimit)
    }

    fun score(choices: List<ResolvedChoice>, p: Ranking, lookup: RatingLookup): Candidate {
        // Distinct weekdays per choice, Monday (2) through Friday (6)
        val dayCounts = IntArray(5)
        choices.forEach { choice ->
            choice.option.meetings.map { it.weekday }.distinct().filter { it in 2..6 }.forEach { dayCounts[it - 2]++ }
        }
        val dayTotal = dayCounts.sum()
        // Example: day counts [2,2,0,0,0] give total 4 and mean 0.8, deviations 4.8, divided by
        // 6.4 is 0.75, so balance is 0.25.
        val balance = if (dayTotal == 0) 0.0 else (1.0 - dayCounts.sumOf { abs(it - dayTotal / 5.0) } / (dayTotal * 1.6)).coerceIn(0.0, 1.0)
        val ratingsByChoice = choices.associateWith { choice -> lookup.find(choice.option.instructor) }
        // Ratings are scaled to 0..1 with a null rating counted as 2.5, a choice with no ratings
        // counts 0.5, and the per-choice means are averaged.
        val professorAverage = ratingsByChoice.values.map { ratings -> ratings.takeIf { it.isNotEmpty() }?.map { (it?.rating ?: 2.5) / 5.0 }?.average() ?: 0.5 }.average().takeUnless { it.isNaN() } ?: 0.5
        val professorRatings = ratingsByChoice.values.flatten().filterNotNull().distinctBy { it.id }
        val lowCourseIds = ratingsByChoice.filterValues { ratings -> ratings.any { it != null && it.rating < p.lowThreshold } }.keys.map { it.course.id }.toSet()

        val meetings = choices.flatMap { it.option.meetings }
        val preferenceRange = if (p.preferredTime == "morning") p.morningStart to p.morningEnd else p.afternoonStart to p.afternoonEnd
        val total = meetings.sumOf { it.endMinutes - it.startMinutes }
        // Share of meeting minutes that fall inside the preferred window
        val timeAverage = if (p.preferredTime == "none" || total == 0 || preferenceRange.first >= preferenceRange.second) 0.5 else meetings.sumOf { maxOf(minOf(it.endMinutes, preferenceRange.second) - maxOf(it.startMinutes, preferenceRange.first), 0) }.toDouble() / total
        val timeWeight = if (p.preferredTime == "none") 0.0 else p.timeWeight.coerceAtLeast(0.0)
        val totalWeight = p.balance.coerceAtLeast(0.0) + p.professors.coerceAtLeast(0.0) + timeWeight
        // Example: balance and professor weights of 1 and time weight 0, with balance 0.25 and
        // professors 0.8, give 0.525.
        val rawScore = if (totalWeight == 0.0) 0.0 else (p.balance.coerceAtLeast(0.0) * balance + professorAverage * p.professors.coerceAtLeast(0.0) + timeAverage * timeWeight) / totalWeight
        val finalScore = rawScore * if (p.penalizeLow && lowCourseIds.isNotEmpty()) 0.25 else 1.0
        // The candidate's professor average is the raw mean of distinct ratings on the 0..5 scale,
        // or null if there are none.
        return Candidate(choices.toList(), finalScore, balance, professorRatings.map { it.rating }.average().takeUnless { it.isNaN() }, timeAverage, lowCourseIds)
    }
}
