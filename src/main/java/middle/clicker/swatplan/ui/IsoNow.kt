package middle.clicker.swatplan.ui

import java.time.Instant

/** The current instant as ISO-8601 text in UTC, such as 2026-09-01T14:05:00.123Z. */
internal fun isoNow(): String = Instant.now().toString()
