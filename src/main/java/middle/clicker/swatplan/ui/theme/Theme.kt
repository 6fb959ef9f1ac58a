/*
 * Builds a Material 3 color scheme from one of two fixed palettes, picked by dark, and hands it to
 * MaterialTheme so every composable inside content reads these colors.
 */
package middle.clicker.swatplan.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The app's Material 3 theme. "classic" is the only palette, so every name draws it; dark picks
 * its dark variant.
 */
@Composable
fun SwatplanTheme(name: String, dark: Boolean, content: @Composable () -> Unit) {
    // Only these ten roles are given; every other role of the scheme keeps the defaults of
    // darkColorScheme or lightColorScheme.
    val colors = if (dark) darkColorScheme(
        primary = Color(0xFFF2B5BE),
        onPrimary = Color(0xFF4A0F1B),
        secondary = Color(0xFF9FD3C7),
        background = Color(0xFF18130F),
        onBackground = Color(0xFFEDE1D8),
        surface = Color(0xFF221C17),
        onSurface = Color(0xFFEDE1D8),
        surfaceVariant = Color(0xFF3A312B),
        onSurfaceVariant = Color(0xFFD2C4BA),
        error = Color(0xFFFFB4AB),
    ) else lightColorScheme(
        primary = Color(0xFF8E1B2E),
        onPrimary = Color.White,
        secondary = Color(0xFF2F6B5E),
        background = Color(0xFFFAF6F1),
        onBackground = Color(0xFF1F1A17),
        surface = Color.White,
        onSurface = Color(0xFF1F1A17),
        surfaceVariant = Color(0xFFF0E8E1),
        onSurfaceVariant = Color(0xFF5B514A),
        error = Color(0xFFB3261E),
    )
    // Only the colors are set here; typography and shapes stay at MaterialTheme's defaults.
    MaterialTheme(colorScheme = colors, content = content)
}
