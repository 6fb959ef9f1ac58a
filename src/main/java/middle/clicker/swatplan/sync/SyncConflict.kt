package middle.clicker.swatplan.sync

/** Thrown when the sync file changed between fetch and push. */
class SyncConflict : Exception("The sync file changed on GitHub")
