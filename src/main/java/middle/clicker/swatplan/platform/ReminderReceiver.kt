/*
 * Receives the broadcast of each reminder alarm that Reminders.refresh scheduled and posts its
 * notification. The title, body and id come from the intent that Reminders.pending built.
 */
package middle.clicker.swatplan.platform

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // show checks the notification permission itself, so a revoked permission posts nothing.
        Reminders.show(
            context,
            intent.getIntExtra("id", 0),
            intent.getStringExtra("title").orEmpty(),
            intent.getStringExtra("body").orEmpty(),
        )
    }
}
