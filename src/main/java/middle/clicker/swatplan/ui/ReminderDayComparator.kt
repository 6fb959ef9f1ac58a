package middle.clicker.swatplan.ui

import middle.clicker.swatplan.data.dayOffset

/**
 * Orders weekday numbers by dayOffset, so Monday comes first and Sunday last.
 */
internal class ReminderDayComparator : Comparator<Int> {
    override fun compare(a: Int, b: Int) = dayOffset(a).compareTo(dayOffset(b))
}
