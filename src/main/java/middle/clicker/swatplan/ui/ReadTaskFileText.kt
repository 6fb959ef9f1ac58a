/*
 * Opens a task file URI and decodes at most 5,000,000 bytes as UTF-8, closing the stream.
 */
package middle.clicker.swatplan.ui

import android.content.Context
import android.net.Uri
import middle.clicker.swatplan.data.readBounded

internal fun readTaskFileText(context: Context, uri: Uri): String =
    context.contentResolver.openInputStream(uri)!!.use { String(it.readBounded(5_000_000), Charsets.UTF_8) }
