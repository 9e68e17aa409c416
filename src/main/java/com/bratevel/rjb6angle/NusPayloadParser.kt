/*
 * Turns a stream of text notifications into angle samples. feed appends decoded bytes to a buffer
 * that persists between calls, repeatedly removes the first complete match, and keeps any trailing
 * partial payload for the next call. Each instance therefore has to receive notifications in
 * arrival order.
 */
package com.bratevel.rjb6angle

/**
 * Streaming parser for the firmware's NUS text payload:
 *     A<sign><digits>B<sign><digits>
 * Bytes are buffered across calls, so a payload split between notifications
 * is reassembled; each complete match yields one [AngleSample], with the
 * B angle negated.
 */
class NusPayloadParser {

    private val buffer = StringBuilder()

    /** Feed a raw Nordic UART RX notification payload; yields parsed angles. */
    fun feed(bytes: ByteArray): List<AngleSample> {
        buffer.append(bytes.decodeToString())
        val out = mutableListOf<AngleSample>()

        while (true) {
            // find scans from the start of the buffer, so any unmatched text before a payload is
            // deleted along with it.
            val match = PAYLOAD_REGEX.find(buffer) ?: break
            val signA = match.groupValues[1]
            val bA = signed(signA, match.groupValues[2])
            val bB = signed(match.groupValues[3], match.groupValues[4])
            // The B value is negated and placed first. For example, "A+12.5B-3\n" yields
            // AngleSample(3.0, 12.5).
            out.add(AngleSample(-bB, bA))

            // Drop everything up to the end of the match. Leave the rest of
            // the buffer intact so a payload split across notifications is
            // reassembled correctly. Trim leading whitespace but don't
            // otherwise reshape the buffer.
            val matchEnd = match.range.last + 1
            var startTrim = matchEnd
            while (startTrim < buffer.length && buffer[startTrim].isWhitespace()) {
                startTrim++
            }
            buffer.delete(0, startTrim)
        }

        // Safety cap: never let the carry-over buffer grow without bound.
        if (buffer.length > MAX_BUFFER_CHARS) {
            // Trimming from the front keeps the newest 512 characters, so a partial payload at the
            // tail survives.
            val keepFrom = buffer.length - MAX_BUFFER_CHARS
            buffer.delete(0, keepFrom)
        }

        return out
    }

    private fun signed(sign: String, digits: String): Float {
        // The regex guarantees a numeric string here, so the 0f fallback only guards the
        // conversion.
        val v = digits.toFloatOrNull() ?: 0f
        return if (sign == "-") -v else v
    }

    companion object {
        // Match A<sign><digits>[.<digits>]B<sign><digits>[.<digits>], where
        // each sign is '+' or '-' and whitespace may appear between parts. The B number only
        // counts once a character that cannot continue it follows, so digits still to come in
        // the next notification are not cut off.
        private val PAYLOAD_REGEX =
            Regex("""A\s*([+-])\s*(\d+(?:\.\d+)?)\s*B\s*([+-])\s*(\d+(?:\.\d+)?)(?=[^\d.])""")

        private const val MAX_BUFFER_CHARS = 512
    }
}
