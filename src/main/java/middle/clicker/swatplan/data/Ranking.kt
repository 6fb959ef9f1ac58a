/*
 * Scoring preferences held as an immutable value whose defaults apply when a field is omitted;
 * change them with copy().
 */
package middle.clicker.swatplan.data

data class Ranking(
    val enabled: Boolean = true,
    val balance: Double = 1.0,
    val professors: Double = 1.0,
    val preferredTime: String = "none",
    val timeWeight: Double = 1.0,
    val morningStart: Int = 480,
    val morningEnd: Int = 720,
    val afternoonStart: Int = 720,
    val afternoonEnd: Int = 1020,
    val penalizeLow: Boolean = false,
    val lowThreshold: Double = 3.0
)
