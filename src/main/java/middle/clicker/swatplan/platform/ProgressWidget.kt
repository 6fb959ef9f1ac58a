/*
 * The home-screen widget of today's task progress: how many of the tasks due today are done, as
 * text, a percentage and a bar. Tapping it opens MainActivity.
 */
package middle.clicker.swatplan.platform

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import java.time.LocalDate
import middle.clicker.swatplan.MainActivity
import middle.clicker.swatplan.R
import middle.clicker.swatplan.data.PlannerStore

class ProgressWidget : AppWidgetProvider() {
    // The system asks for an update when a widget is placed and every half hour
    // (updatePeriodMillis), so each request redraws every placed widget from the saved planner.
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = refresh(context)

    companion object {
        /** Redraws every placed widget; App.kt calls it after each save and on start. */
        fun refresh(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, ProgressWidget::class.java))
            if (ids.isEmpty()) return
            // The store is read from the saved file, so the widget matches the last save.
            val due = PlannerStore(context).todos.filter { it.dueDay == LocalDate.now() }
            val done = due.count { it.isCompleted }
            // With nothing due today the bar stays empty instead of dividing by zero.
            val percent = if (due.isEmpty()) 0 else done * 100 / due.size
            val views = RemoteViews(context.packageName, R.layout.progress_widget)
            views.setTextViewText(R.id.widget_title, "Due today")
            views.setTextViewText(R.id.widget_detail, if (due.isEmpty()) "Nothing due today" else "$done of ${due.size} done")
            views.setTextViewText(R.id.widget_progress, "$percent%")
            views.setProgressBar(R.id.widget_bar, 100, percent, false)
            views.setOnClickPendingIntent(
                R.id.widget_root,
                PendingIntent.getActivity(
                    context,
                    0,
                    Intent(context, MainActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            manager.updateAppWidget(ids, views)
        }
    }
}
