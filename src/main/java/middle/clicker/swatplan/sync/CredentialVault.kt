package middle.clicker.swatplan.sync

import android.content.Context

// Placeholder until the sync issue lands.
class CredentialVault(context: Context) {
    fun save(account: String, token: String) {}
    fun read(account: String): String? = null
}
