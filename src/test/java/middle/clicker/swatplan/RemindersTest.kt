/*
 * Tests the app's Android hooks under Robolectric shadows: alarms for task, daily and class
 * reminders, the notification an alarm posts, rescheduling after boot, the home-screen progress
 * widget and the map tab. Data goes in through PlannerStore, then the activity is recreated or the
 * widget refreshed so the app reads it, and results come back from the shadow AlarmManager,
 * NotificationManager and AppWidgetManager. The reminder test is one sequence whose steps build on
 * each other: permission granted, denied, then granted again.
 */
package middle.clicker.swatplan

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.widget.ProgressBar
import android.widget.TextView
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import middle.clicker.swatplan.data.Choice
import middle.clicker.swatplan.data.PlannerStore
import middle.clicker.swatplan.data.Todo
import middle.clicker.swatplan.data.dayInstant
import middle.clicker.swatplan.platform.ProgressWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Expected trigger times are built in the JVM's default zone.
     */
    private val zone = ZoneId.systemDefault()

    @Test
    fun remindersAreScheduledPostedAndRebuiltAfterBoot() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val store = PlannerStore(app)
        store.setSetting("classRemindersEnabled", true)
        store.setSetting("classLead", 10)
        store.setSetting("dailyTodoReminderEnabled", true)
        store.saveChoices(listOf(Choice("CPSC 035|Data Structures", "CPSC035-01")))
        // One hour ahead, so the reminder is still in the future when the app schedules it.
        val remind = Instant.ofEpochMilli(System.currentTimeMillis() + 3_600_000)
        val tomorrow = LocalDate.now().plusDays(1)
        // Due 43,200 seconds (12 hours) after dayInstant(tomorrow).
        store.saveTodo(Todo(title = "Essay", dueDate = dayInstant(tomorrow).plusSeconds(43_200), reminderDate = remind))
        // A new start reads the saved planner and refreshes the reminders.
        compose.activityRule.scenario.recreate()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Pairs each alarm's title extra with its trigger time so alarm sets can be compared
        // whole.
        fun scheduled() = alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent.getStringExtra("title") to it.triggerAtTime }
        val times = scheduled()
        assertTrue(("Essay" to remind.toEpochMilli()) in times)
        // The daily summary for tomorrow's single task fires at 8:00 that day, with its title
        // exactly as written.
        assertTrue(("1 tasks due today" to tomorrow.atTime(8, 0).atZone(zone).toInstant().toEpochMilli()) in times)
        // CPSC 035-01 meets at 9:00, so each class alert comes 10 minutes before.
        val classes = times.filter { it.first == "CPSC 035" }.map { Instant.ofEpochMilli(it.second).atZone(zone).toLocalTime() }
        // isNotEmpty stops all() from passing on an empty list.
        assertTrue(classes.isNotEmpty() && classes.all { it == LocalTime.of(8, 50) })

        // Firing the task alarm posts its notification, which opens the app.
        alarms.fireAlarm(alarms.scheduledAlarms.first { it.triggerAtTime == remind.toEpochMilli() })
        // Idling the main looper runs the work the alarm started, so the notification exists
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        // single() also fails if more than one notification was posted.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Essay", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Due $tomorrow", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component?.className)

        // Without permission a start cancels every alarm and schedules none.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        compose.activityRule.scenario.recreate()
        assertTrue(alarms.scheduledAlarms.isEmpty())

        // Boot completed schedules them again, on the receiver's own thread.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        val queue = app.getSharedPreferences("reminder_queue", 0)
        // Waits up to 10 seconds for reminder_queue's ids set to fill before comparing alarms.
        compose.waitUntil(10_000) { !queue.getStringSet("ids", null).isNullOrEmpty() }
        // Titles and times must match the first schedule exactly, in any order.
        assertEquals(times.toSet(), scheduled().toSet())
    }

    @Test
    fun widgetShowsTodaysProgressAndOpensTheApp() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // The widget exists before any task is saved, so it first shows the empty text.
        val id = widgets.createWidget(ProgressWidget::class.java, R.layout.progress_widget)
        fun text(view: Int) = widgets.getViewFor(id).findViewById<TextView>(view).text.toString()
        assertEquals("Nothing due today", text(R.id.widget_detail))
        val store = PlannerStore(app)
        val noon = dayInstant(LocalDate.now()).plusSeconds(43_200)
        // Two tasks fall due today at noon and one tomorrow; only today's two are counted.
        val tasks = listOf(Todo(title = "Read", dueDate = noon), Todo(title = "Write", dueDate = noon), Todo(title = "Plan", dueDate = noon.plusSeconds(86_400)))
        store.saveTodos(tasks)
        // Completing Read makes 1 of 2 done, which is 50% on the label and the bar.
        store.saveTodo(tasks[0].toggle())
        ProgressWidget.refresh(app)
        assertEquals("1 of 2 done", text(R.id.widget_detail))
        assertEquals("50%", text(R.id.widget_progress))
        assertEquals(50, widgets.getViewFor(id).findViewById<ProgressBar>(R.id.widget_bar).progress)
        widgets.getViewFor(id).findViewById<android.view.View>(R.id.widget_root).performClick()
        // Tapping the widget's root starts MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun mapTabShowsTheCampusMapWithSettings() {
        compose.onNodeWithText("Map").performClick()
        compose.onNodeWithContentDescription("Campus map").assertIsDisplayed()
        compose.onNodeWithContentDescription("Settings").performClick()
        // Settings replaces the map, so its description is no longer in the tree.
        compose.onNodeWithContentDescription("Campus map").assertDoesNotExist()
    }
}
