/*
 * Rebuilds reminder alarms and refreshes the progress widget after boot, an app update, a clock or
 * time-zone change, or a change in exact-alarm access, and ignores any other action.
 */
package middle.clicker.swatplan.platform

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import middle.clicker.swatplan.data.PlannerStore

class RestoreRemindersReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action !in setOf(
                Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_MY_PACKAGE_REPLACED,
                Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED,
                "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED",
            )
        ) return
        // goAsync keeps the broadcast alive for the background thread, and the finally block
        // releases it even if refresh throws.
        val pending = goAsync()
        Thread {
            try {
                Reminders.refresh(PlannerStore(context))
                ProgressWidget.refresh(context)
            } finally {
                pending.finish()
            }
        }.start()
    }
}
