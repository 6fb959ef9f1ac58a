/*
 * Input guards that throw IllegalArgumentException through require when a limit is broken.
 * readBounded caps how many bytes a stream may supply. requireSafeJSON checks bracket balance and
 * nesting depth without parsing. requireSafeDate bounds an Instant to years 1 through 9999.
 */
package middle.clicker.swatplan.data

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.time.Instant

object InputSafety {
    /**
     * Reads to end of stream. Input of exactly maximumBytes is accepted. The stream is left open.
     */
    fun readBounded(input: InputStream, maximumBytes: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            // Ask for one byte beyond the limit so oversized input is detected.
            val count = input.read(buffer, 0, minOf(buffer.size, maximumBytes - output.size() + 1))
            if (count < 0) return output.toByteArray()
            // A read can only exceed the remaining room by the one extra byte requested, and that
            // byte means the input is too large.
            require(count <= maximumBytes - output.size()) { "File exceeds the allowed size" }
            output.write(buffer, 0, count)
        }
    }

    /**
     * Only brackets outside string literals are counted, so brackets inside strings don't affect
     * depth. It does not otherwise validate JSON syntax.
     */
    fun requireSafeJSON(text: String, maximumDepth: Int = 32) {
        var depth = 0
        var inString = false
        var escaped = false
        for (character in text) {
            if (inString) {
                when {
                    // The character after a backslash is skipped, so an escaped quote does not end
                    // the string.
                    escaped -> escaped = false
                    character == '\\' -> escaped = true
                    character == '"' -> inString = false
                }
                continue
            }
            when (character) {
                '"' -> inString = true
                '{', '[' -> {
                    depth += 1
                    require(depth <= maximumDepth) { "JSON is nested too deeply" }
                }
                '}', ']' -> {
                    depth -= 1
                    require(depth >= 0) { "Invalid JSON" }
                }
            }
        }
        // Unclosed brackets or an unterminated string are rejected.
        require(depth == 0 && !inString) { "Invalid JSON" }
    }

    fun requireSafeDate(instant: Instant) {
        val seconds = instant.epochSecond
        // The lower bound is inclusive and the upper bound exclusive.
        require(seconds in -62_135_596_800L until 253_402_300_800L) {
            "Date must be between years 1 and 9999"
        }
    }
}
