package middle.clicker.swatplan.ui

import middle.clicker.swatplan.data.dayOffset

/**
 * Orders numbers by dayOffset of their Int value; decimals truncate, and non-Numbers throw
 * ClassCastException.
 */
internal class ReminderDayComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T) = dayOffset((a as Number).toInt()).compareTo(dayOffset((b as Number).toInt()))
}
