/*
 * Holds one graded course with its assessments; listKey and listTitle may be null.
 */
package middle.clicker.swatplan.data

data class GradeCourse(val key: String, val code: String, val title: String, val listKey: String?, val listTitle: String?, val assessments: List<Assessment>, val description: String)
