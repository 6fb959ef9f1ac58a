package middle.clicker.swatplan.ui

import android.content.Context
import middle.clicker.swatplan.data.PlannerStore
import middle.clicker.swatplan.platform.ProgressWidget
import middle.clicker.swatplan.platform.Reminders

/** Refreshes reminders and the progress widget, ignoring any failure. */
internal fun refreshWidgets(store: PlannerStore, context: Context) {
    // A throw from Reminders.refresh also skips the widget refresh, and the failure is swallowed.
    runCatching {
        Reminders.refresh(store)
        ProgressWidget.refresh(context)
    }
}
