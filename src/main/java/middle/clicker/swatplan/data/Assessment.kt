/*
 * Holds an assessment's key, title and numeric weight.
 */
package middle.clicker.swatplan.data

data class Assessment(val key: String, val title: String, val weight: Double)
