package middle.clicker.swatplan.data

class RatingLookup(ratings: List<Rating>) {

    private fun key(first: String, last: String) = "${normalized(last)}${normalized(first).take(1)}"

    // Exact match on the normalized full name. `maxBy` prefers the rating
    // backed by more reviews when names collide.
    private val exact: Map<String, Rating> =
        ratings.groupBy { normalized(it.name) }
            .mapValues { (_, entries) -> entries.maxBy { it.ratingCount } }

    // Fallback keyed by last name + first initial. Only keys that match
    // exactly one rating are used; ambiguous keys are omitted.
    private val fallback: Map<String, Rating> =
        ratings.groupBy { key(it.name.substringBefore(' '), it.name.substringAfterLast(' ')) }
            .filterValues { it.size == 1 }
            .mapValues { it.value.first() }

    /**
     * Sections split on '/' hold comma-separated "last, first" pairs. A trailing unpaired part and
     * any pair mentioning "staff" are dropped. Unmatched names stay in the result as null entries.
     */
    fun find(instructor: String): List<Rating?> =
        instructor.split('/').map { section ->
            section.split(',')
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .chunked(2)
                .filter { it.size == 2 && it.none { part -> part.contains("staff", ignoreCase = true) } }
                .map { parts ->
                    val (last, first) = parts
                    // Tries the full name first, then the last-name-plus-initial key, which only
                    // matches when that key is unambiguous.
                    exact[normalized(first + last)]
                        ?: fallback[key(first, last)]
                }
        }.flatten()
}
