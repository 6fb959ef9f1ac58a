package middle.clicker.swatplan.ui

import androidx.compose.runtime.Composable
import middle.clicker.swatplan.data.PlannerStore
import middle.clicker.swatplan.sync.SyncCoordinator

// Placeholder until the sync issue lands.
@Composable
internal fun SyncSection(store: PlannerStore, sync: SyncCoordinator, onError: (String) -> Unit) {}
