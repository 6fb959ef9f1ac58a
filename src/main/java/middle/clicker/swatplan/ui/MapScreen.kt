package middle.clicker.swatplan.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * The Map tab: the header with Settings, then the campus map. The map is the placeholder image
 * campus_map.png from assets, decoded once, so the hand-written R needs no drawable for it.
 */
@Composable
fun MapScreen(onSettings: () -> Unit) {
    val context = LocalContext.current
    val map = remember { context.assets.open("campus_map.png").use { BitmapFactory.decodeStream(it).asImageBitmap() } }
    Column(Modifier.fillMaxSize()) {
        PageHeader("Map", "Swarthmore College campus") {
            IconButton(onClick = onSettings) { Icon(Icons.Rounded.Settings, "Settings") }
        }
        Image(
            map,
            "Campus map",
            Modifier.fillMaxWidth().padding(vertical = 12.dp).clip(RoundedCornerShape(18.dp)),
            contentScale = ContentScale.FillWidth,
        )
    }
}
