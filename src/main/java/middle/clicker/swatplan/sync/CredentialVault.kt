package middle.clicker.swatplan.sync

import android.content.Context

/**
 * Keeps GitHub tokens on this device only, by account ("owner/repository"), in the app-private
 * preferences file credential_vault, which xml/backup_rules and xml/data_extraction_rules leave
 * out of backups and device transfer.
 */
class CredentialVault(context: Context) {
    private val preferences = context.getSharedPreferences("credential_vault", Context.MODE_PRIVATE)
    fun save(account: String, token: String) { preferences.edit().putString(account, token).apply() }
    fun read(account: String): String? = preferences.getString(account, null)
}
