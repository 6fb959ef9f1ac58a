package middle.clicker.swatplan.ui

import androidx.compose.runtime.Composable
import middle.clicker.swatplan.data.PlannerStore
import middle.clicker.swatplan.sync.SyncCoordinator

// Placeholder until the settings issue lands.
@Composable
fun SettingsScreen(store: PlannerStore, sync: SyncCoordinator, onBack: () -> Unit, onError: (String) -> Unit) {}
