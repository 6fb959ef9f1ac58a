/*
 * Schedules planner notifications as alarms and later posts them. refresh cancels the alarms whose
 * ids are saved in the reminder_queue preferences. It then gathers upcoming task reminders, class
 * lead-time alerts and daily due-task summaries for the next two weeks, schedules the earliest
 * ones and saves their ids so the next refresh can cancel them. Each alarm sends a broadcast to
 * ReminderReceiver carrying the title, body and id. show turns those values into a notification
 * that opens MainActivity. Both paths check allowed first, so without notification permission
 * nothing is scheduled or posted.
 */
package middle.clicker.swatplan.platform

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import middle.clicker.swatplan.MainActivity
import middle.clicker.swatplan.R
import middle.clicker.swatplan.data.PlannerStore
import middle.clicker.swatplan.data.events
import middle.clicker.swatplan.data.monday
import middle.clicker.swatplan.data.timeText

object Reminders {
    private const val CHANNEL = "planner_reminders"

    /**
     * Below Android 13 notifications need no runtime permission, so only newer versions check
     * POST_NOTIFICATIONS.
     */
    fun allowed(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED

    /**
     * The request code is the alarm id, so each id maps to one PendingIntent. Extras are not part
     * of intent matching, so a call with an empty title and body still finds the scheduled intent
     * for cancel.
     */
    private fun pending(context: Context, id: Int, title: String = "", body: String = ""): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            id,
            Intent(context, ReminderReceiver::class.java)
                .putExtra("title", title)
                .putExtra("body", body)
                .putExtra("id", id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    fun refresh(store: PlannerStore) {
        val context = store.context
        val alarms = context.getSystemService(AlarmManager::class.java)
        val queue = context.getSharedPreferences("reminder_queue", Context.MODE_PRIVATE)
        // Cancel every alarm scheduled by the previous refresh before rebuilding the queue.
        queue.getStringSet("ids", emptySet()).orEmpty()
            .mapNotNull { it.toIntOrNull() }
            .forEach { alarms.cancel(pending(context, it)) }
        val scheduled = mutableSetOf<String>()
        // Without permission the old alarms are already cancelled, so only the saved id set is
        // cleared.
        if (!allowed(context)) {
            queue.edit().putStringSet("ids", emptySet()).apply()
            return
        }
        data class Alert(val time: Instant, val title: String, val body: String)
        val alerts = mutableListOf<Alert>()
        val now = Instant.now()
        val today = LocalDate.now()
        val zone = ZoneId.systemDefault()
        val openTodos = store.todos.filterNot { it.isCompleted }
        if (store.bool("taskRemindersEnabled", true)) openTodos.mapNotNull { todo ->
            todo.reminderDate?.takeIf { it.isAfter(now) }?.let { Alert(it, todo.title, todo.dueDay?.let { day -> "Due $day" } ?: "Task reminder") }
        }.also { alerts += it }
        // Offsets 0 through 13 cover today plus the next 13 days.
        for (offset in 0L..13L) {
            val day = today.plusDays(offset)
            val occurrences = events(store.resolved, monday(day)).filter { it.day == day && it.course.active(day) }
            if (store.bool("classRemindersEnabled")) occurrences.forEach { event ->
                val lead = store.number("classLead", 10).toLong()
                val time = event.start.minusSeconds(lead * 60L)
                if (time.isAfter(now)) alerts += Alert(
                    time,
                    event.course.code,
                    "${event.course.title} · ${timeText(event.meeting.startMinutes)} · ${event.meeting.location}",
                )
            }
            if (store.bool("dailyTodoReminderEnabled")) {
                val due = openTodos.filter { it.dueDay == day }
                // With the defaults of hour 8 and minute 0, a day's summary fires at 08:00 in the
                // device zone, and only if tasks are due that day.
                val time = day.atTime(store.number("summaryHour", 8), store.number("summaryMinute", 0)).atZone(zone).toInstant()
                if (due.isNotEmpty() && time.isAfter(now)) alerts += Alert(
                    time,
                    "${due.size} tasks due today",
                    due.joinToString(" · ") { it.title },
                )
            }
        }
        // Only the 60 earliest alerts are kept, and they take ids 1200 through 1259 in time order.
        alerts.sortedBy { it.time }.take(60).forEachIndexed { index, alert ->
            val id = 1200 + index
            val intent = pending(context, id, alert.title, alert.body)
            // From Android 12 exact alarms need special access; without it the alarm is set
            // inexactly and may fire somewhat late.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms()) {
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alert.time.toEpochMilli(), intent)
            } else {
                alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alert.time.toEpochMilli(), intent)
            }
            scheduled += id.toString()
        }
        // commit writes synchronously, and check throws if the id set could not be saved.
        check(queue.edit().putStringSet("ids", scheduled).commit())
    }

    fun show(context: Context, id: Int, title: String, body: String) {
        if (!allowed(context)) return
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Classes and tasks", NotificationManager.IMPORTANCE_HIGH)
        )
        val open = PendingIntent.getActivity(
            context,
            id,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Posting with the alarm id replaces any earlier notification that has the same id.
        manager.notify(
            id,
            NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build(),
        )
    }
}
