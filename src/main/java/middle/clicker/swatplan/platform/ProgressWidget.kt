package middle.clicker.swatplan.platform

import android.appwidget.AppWidgetProvider
import android.content.Context

// Placeholder until the widget issue lands.
class ProgressWidget : AppWidgetProvider() {
    companion object {
        fun refresh(context: Context) {}
    }
}
