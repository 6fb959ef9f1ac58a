/*
 * Hands the courses, blocked times and ranking, plus the store's lookup, to ScheduleSolver.solve
 * and returns its SearchResult without changing it.
 */
package middle.clicker.swatplan.ui

import middle.clicker.swatplan.data.BlockedTime
import middle.clicker.swatplan.data.Course
import middle.clicker.swatplan.data.PlannerStore
import middle.clicker.swatplan.data.Ranking
import middle.clicker.swatplan.data.ScheduleSolver
import middle.clicker.swatplan.data.SearchResult

internal fun solveSchedule(courses: List<Course>, blocks: List<BlockedTime>, prefs: Ranking, store: PlannerStore): SearchResult =
    ScheduleSolver.solve(courses, blocks, prefs, store.lookup)
