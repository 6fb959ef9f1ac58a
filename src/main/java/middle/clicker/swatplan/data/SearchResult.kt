/*
 * Holds ranked schedules and whether the search was cut short or dropped extras.
 */
package middle.clicker.swatplan.data

data class SearchResult(val candidates: List<Candidate>, val wasLimited: Boolean)
