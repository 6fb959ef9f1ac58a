package middle.clicker.swatplan.ui

import androidx.compose.runtime.Composable

// Placeholder until the map issue lands.
@Composable
fun MapScreen(onSettings: () -> Unit) {}
