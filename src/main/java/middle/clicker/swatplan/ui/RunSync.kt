/*
 * Suspends until the coordinator's sync call returns.
 */
package middle.clicker.swatplan.ui

import middle.clicker.swatplan.sync.SyncCoordinator

internal suspend fun runSync(sync: SyncCoordinator) {
    sync.sync()
}
