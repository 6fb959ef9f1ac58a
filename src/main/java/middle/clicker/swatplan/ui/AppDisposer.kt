/*
 * Implements the cleanup Compose runs when a DisposableEffect leaves the composition or restarts:
 * it stops lifecycle callbacks, turns sync off and detaches the store's save listener.
 */
package middle.clicker.swatplan.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import middle.clicker.swatplan.data.PlannerStore
import middle.clicker.swatplan.sync.SyncCoordinator

/** Removes the lifecycle observer, deactivates sync and clears the save callback. */
class AppDisposer(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val sync: SyncCoordinator,
    private val store: PlannerStore
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        sync.setActive(false)
        // Clearing the callback stops the store from keeping a reference to this screen's handler
        // after disposal.
        store.onSaved = null
    }
}
