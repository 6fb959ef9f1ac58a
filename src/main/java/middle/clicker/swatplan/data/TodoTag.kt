/*
 * Holds a named, colored tag; from uses getString for all three keys, so a missing key throws and
 * the defaults only serve direct construction.
 */
package middle.clicker.swatplan.data

import org.json.JSONObject

data class TodoTag(
    val id: String = newID(),
    val name: String,
    val color: String = "coral",
) {
    fun json(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("color", color)

    companion object {
        fun from(j: JSONObject): TodoTag = TodoTag(
            id = j.getString("id"),
            name = j.getString("name"),
            color = j.getString("color"),
        )
    }
}
