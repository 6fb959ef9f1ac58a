/*
 * Holds a full course with an option, and reduces the pair to a Choice holding only their two ids.
 */
package middle.clicker.swatplan.data

data class ResolvedChoice(
    val course: Course,
    val option: CourseOption,
) {
    fun reference(): Choice = Choice(course.id, option.id)
}
