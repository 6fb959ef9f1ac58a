/*
 * Pairs a course id with an option id and can write itself to JSON.
 */
package middle.clicker.swatplan.data

import org.json.JSONObject

data class Choice(val courseID: String, val optionID: String) {
    fun json() = JSONObject().put("courseID", courseID).put("optionID", optionID)
}
