/*
 * Value-equal holder for a score edit; by default, id and value are null.
 */
package middle.clicker.swatplan.ui

internal data class ScoreEditor(
    val title: String,
    val field: String,
    val id: String? = null,
    val name: String = "",
    val value: Double? = null,
    val isList: Boolean = false
)
