/*
 * Orders timeline entries by ascending minute using compareValues.
 */
package middle.clicker.swatplan.ui

internal class MinuteComparator : Comparator<TimelineEntry> {
    override fun compare(o1: TimelineEntry, o2: TimelineEntry): Int {
        return compareValues(o1.minute, o2.minute)
    }
}
