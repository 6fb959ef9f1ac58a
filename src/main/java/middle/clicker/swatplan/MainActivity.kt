/*
 * Starts the app by filling the activity with the SwatPlanApp composable, drawn edge to edge.
 */
package middle.clicker.swatplan

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import middle.clicker.swatplan.ui.SwatPlanApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the content draw behind the system bars.
        enableEdgeToEdge()
        setContent { SwatPlanApp() }
    }
}
