/*
 * Derives grade estimates and letter grades from a gradebook JSONObject for each configured
 * course. The book is only read, never changed. scores pulls the course's score list, dropped
 * picks the lowest entries to ignore, and average means the rest. estimate blends that average at
 * 20% with whichever weighted assessments are entered, then rescales by the weight actually
 * present. letter turns the estimate into a letter, except for the CPSC course, which instead
 * checks qualified standard counts plus the lab average against thresholds.
 */
package middle.clicker.swatplan.data

import org.json.JSONObject

object Grades {
    /**
     * Rules elsewhere in this object match on the literal key strings given here, so renaming one
     * silently drops its special handling. Non-list weights sum to 80 for MATH and ECON, leaving
     * the 20 added for the list average. PHIL has no list and its weights sum to 100.
     */
    val courses = listOf(
        GradeCourse(
            "cs35Gradebook",
            "CPSC 035",
            "Data Structures",
            "labScores",
            "Lab & participation",
            emptyList(),
            "Standards based grading: qualify on QQ and STAR standards, and meet the lab average for each letter.",
        ),
        GradeCourse(
            "math27Gradebook",
            "MATH 027",
            "Linear Algebra",
            "homeworkScores",
            "Homework",
            listOf(
                Assessment("checkInQuiz", "Check-in quiz", 5.0),
                Assessment("firstMidterm", "First midterm", 15.0),
                Assessment("secondMidterm", "Second midterm", 20.0),
                Assessment("finalExam", "Cumulative final", 40.0),
            ),
            "Homework is 20%, with the lowest two dropped once more than two are entered. Participation adds up to 3 percentage points.",
        ),
        GradeCourse(
            "econ001Gradebook",
            "ECON 001",
            "Introduction to Economics",
            "problemSetScores",
            "Problem sets",
            listOf(
                Assessment("participation", "Class participation", 10.0),
                Assessment("podcast", "Podcast assignment", 20.0),
                Assessment("midterm", "Midterm", 20.0),
                Assessment("finalExam", "Cumulative final", 30.0),
            ),
            "Problem sets are 20%, with the lowest dropped once more than one is entered.",
        ),
        GradeCourse(
            "philosophy001TGradebook",
            "PHIL 001T",
            "Morality, Freedom, and the Self",
            null,
            null,
            listOf(
                Assessment("firstExam", "First in-person exam", 20.0),
                Assessment("secondExam", "Second in-person exam", 25.0),
                Assessment("thirdExam", "Third in-person exam", 30.0),
                Assessment("attendance", "Attendance", 10.0),
                Assessment("participation", "Participation", 15.0),
            ),
            "Estimates use entered components only. They are planning estimates, not official grades.",
        ),
    )

    /**
     * One letter's minimums: qualified standards, qualified star standards and lab average
     * percentage. All three must be met.
     */
    data class Threshold(val letter: String, val qq: Int, val star: Int, val lab: Double)
    /**
     * Ordered from best to worst, because letter takes the first entry that is fully met.
     */
    val thresholds = listOf(
        Threshold("A+", 22, 9, 95.0),
        Threshold("A", 21, 9, 90.0),
        Threshold("A-", 20, 8, 87.0),
        Threshold("B+", 19, 8, 83.0),
        Threshold("B", 18, 7, 80.0),
        Threshold("B-", 17, 7, 77.0),
        Threshold("C+", 16, 6, 73.0),
        Threshold("C", 15, 6, 70.0),
        Threshold("C-", 14, 5, 67.0),
        Threshold("D+", 13, 5, 63.0),
        Threshold("D", 12, 4, 60.0),
        Threshold("D-", 11, 4, 55.0),
    )
    /**
     * Nine ids, so the A and A+ star minimum of 9 requires every one of them to be proficient.
     */
    val starIDs = setOf(2, 5, 6, 8, 10, 11, 12, 13, 19)

    /**
     * Yields an empty list when the course has no listKey or the book has no array under it.
     */
    fun scores(book: JSONObject, course: GradeCourse): List<JSONObject> =
        course.listKey?.let { book.optJSONArray(it)?.objects() }.orEmpty()

    /**
     * Entries are sorted by percentage, with name breaking ties, and the lowest count ids are
     * returned. Example: three MATH homeworks at 70, 85 and 60 drop the 60 and 70 ones. The return
     * is a set of ids, so every entry sharing a dropped id is later excluded.
     */
    fun dropped(book: JSONObject, course: GradeCourse): Set<String> {
        val list = scores(book, course)
        val count = when {
            course.key == "math27Gradebook" && list.size > 2 -> 2
            course.key == "econ001Gradebook" && list.size > 1 -> 1
            else -> 0
        }
        return list.sortedWith(compareBy({ it.getDouble("percentage") }, { it.getString("name") }))
            .take(count).map { it.getString("id") }.toSet()
    }

    fun average(book: JSONObject, course: GradeCourse): Double? {
        val ignored = dropped(book, course)
        val values = scores(book, course).filterNot { ignored.contains(it.getString("id")) }.map { it.getDouble("percentage") }
        // The average of an empty list is NaN, which is turned into null so callers can tell
        // "nothing entered" from zero.
        return values.average().takeIf { !it.isNaN() }
    }

    /**
     * Example for MATH: a homework average of 90 gives weight 20 and result 18. A first midterm of
     * 80 adds weight 15 and result 12. That makes 30/35*100 ≈ 85.71, and participation of 100 then
     * adds 3 for about 88.71.
     */
    fun estimate(book: JSONObject, course: GradeCourse): Double? {
        if (course.key == "cs35Gradebook") return null
        var totalWeight = 0.0
        var result = 0.0
        average(book, course)?.let { totalWeight += 20.0; result += it * 0.2 }
        val assessments = book.optJSONObject("assessmentScores") ?: JSONObject()
        for (item in course.assessments) {
            assessments.doubleOrNull(item.key)?.let {
                totalWeight += item.weight
                result += item.weight * it / 100.0
            }
        }
        // No list scores and no assessments entered; returning null avoids dividing by zero.
        if (totalWeight == 0.0) return null
        var percentage = result / totalWeight * 100.0
        // Added after rescaling, so the result can go past 100.
        if (course.key == "math27Gradebook") percentage += (book.doubleOrNull("participationPercentage") ?: 0.0) * 0.03
        return percentage
    }

    fun qualified(book: JSONObject): Pair<Int, Int> {
        val states = book.optJSONObject("standardStates") ?: JSONObject()
        // Only standard ids 0 through 21 with the exact state "proficient" count as qualified. The
        // second count keeps only those in starIDs.
        val ids = (0..21).filter { states.optString(it.toString()) == "proficient" }
        // First is all qualified standards, second only the star ones; letter compares them with
        // Threshold.qq and Threshold.star.
        return ids.size to ids.count { starIDs.contains(it) }
    }

    // The menu label of a standard's saved state in the gradebook; "Not reviewed" when none.
    fun statusName(book: JSONObject, standard: JSONObject): String =
        when (book.optJSONObject("standardStates")?.optString(standard.getInt("id").toString())) {
            "inProgress" -> "In progress"
            "competent" -> "Competent"
            "proficient" -> "Proficient"
            else -> "Not reviewed"
        }

    fun letter(book: JSONObject, course: GradeCourse): String {
        if (course.key == "cs35Gradebook") {
            val (qq, star) = qualified(book)
            // A missing lab average counts as 0, which meets no threshold, so the letter is then
            // "NC".
            val lab = average(book, course) ?: 0.0
            return thresholds.firstOrNull { qq >= it.qq && star >= it.star && lab >= it.lab }?.letter ?: "NC"
        }
        // Non-CPSC courses with nothing entered show a dash instead of a letter.
        val value = estimate(book, course) ?: return "—"
        return if (course.key == "math27Gradebook")
            // MATH uses plain 10-point bands with no plus or minus letters.
            when { value >= 90 -> "A"; value >= 80 -> "B"; value >= 70 -> "C"; value >= 60 -> "D"; else -> "F" }
        else
            listOf(
                if (course.key == "philosophy001TGradebook") "A" to 94 else "A" to 93,
                "A-" to 90,
                "B+" to 87,
                if (course.key == "philosophy001TGradebook") "B" to 84 else "B" to 83,
                "B-" to 80,
                "C+" to 77,
                if (course.key == "philosophy001TGradebook") "C" to 74 else "C" to 73,
                "C-" to 70,
                "D+" to 67,
                if (course.key == "philosophy001TGradebook") "D" to 64 else "D" to 63,
            ).firstOrNull { value >= it.second }?.first
                ?: if (course.key == "philosophy001TGradebook") "F" else if (value >= 60) "D-" else "F"
    }
}
