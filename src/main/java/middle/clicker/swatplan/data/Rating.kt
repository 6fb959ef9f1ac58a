/*
 * Immutable record of a named rating score and its count.
 */
package middle.clicker.swatplan.data

data class Rating(val id: Int, val name: String, val rating: Double, val ratingCount: Int)
