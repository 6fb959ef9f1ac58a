package middle.clicker.swatplan.platform

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// Placeholder until the reminders issue lands.
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {}
}
