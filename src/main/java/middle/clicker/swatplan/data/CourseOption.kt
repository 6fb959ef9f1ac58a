/*
 * Holds one course section and its meetings; Course.from builds each entry through from.
 */
package middle.clicker.swatplan.data

import org.json.JSONObject

data class CourseOption(val id: String, val sectionLabel: String, val instructor: String, val meetings: List<Meeting>) {
    companion object {
        /**
         * org.json throws JSONException when any listed key is absent.
         */
        fun from(j: JSONObject) = CourseOption(
            j.getString("id"), j.getString("sectionLabel"), j.getString("instructor"),
            j.getJSONArray("meetings").objects().map(Meeting::from),
        )
    }
}
