/*
 * Rewrites a binary model template by scaling control-surface endpoints and replacing the model
 * name, then re-reads the result to check it. parseOutputBlocks scans for a length-prefixed output
 * name that maps to a surface, followed by a marker and two signed little-endian 16-bit endpoints,
 * and records where those endpoints sit. build edits the endpoints in a copy at those recorded
 * offsets before splicing in the name, because the splice shifts every later byte.
 * findModelNameField and parseOutputBlocks are run on both the template and the result, and any
 * mismatch aborts the export.
 */
package com.bratevel.rjb6angle

import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

object FrSkyExport {
    const val TEMPLATE_NAME = "ViperJet"
    const val TEMPLATE_SHA256 =
        "fa23337bf72e40754d4543743a85fc05509b7208ea431fb387bc953fdede0fd0"
    const val MAX_NAME_LENGTH = 32

    data class OutputChange(
        val outputName: String,
        val surface: ModelSurface?,
        val oldMax: Int,
        val oldMin: Int,
        val newMax: Int,
        val newMin: Int,
    )

    data class ExportOutcome(val bytes: ByteArray, val changes: List<OutputChange>)

    /**
     * Matching is a case-insensitive substring test, and order matters. "Left Flaperon" also
     * contains "flap", but it is checked first, so it maps to AILERONS and not FLAPS.
     */
    fun surfaceForOutputName(name: String): ModelSurface? {
        val lower = name.lowercase(Locale.US)
        return when {
            lower.contains("aileron") || lower.contains("flaperon") -> ModelSurface.AILERONS
            lower.contains("flap") -> ModelSurface.FLAPS
            lower.contains("elevator") || lower.contains("elevtor") -> ModelSurface.ELEVATOR
            lower.contains("rudder") -> ModelSurface.RUDDER
            else -> null
        }
    }

    /**
     * Leading and trailing spaces are trimmed before counting toward the 32 limit. Every remaining
     * character must be in 0x20..0x7E, so a blank name fails.
     */
    fun isWritableName(name: String): Boolean {
        val trimmed = name.trim()
        return trimmed.isNotEmpty() &&
            trimmed.length <= MAX_NAME_LENGTH &&
            trimmed.all { it.code in 0x20..0x7E }
    }

    /**
     * Example: " My:Jet.. " trims to "My:Jet..", loses ":" to become "MyJet..", then loses its
     * trailing dots, giving "MyJet.bin". A name of only dots leaves nothing and yields null.
     */
    fun exportFileName(modelName: String): String? {
        if (!isWritableName(modelName)) return null
        val cleaned = modelName.trim()
            .replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001F]"), "")
            .replace(Regex("\\s+"), " ")
            .trim()
            .trimEnd('.')
        return cleaned.takeIf { it.isNotEmpty() }?.plus(".bin")
    }

    /**
     * Every failure is thrown by require or by the parsers as IllegalArgumentException, so a
     * caller gets either a verified array or nothing.
     */
    fun build(
        templateBytes: ByteArray,
        modelName: String,
        scales: Map<ModelSurface, CockpitSxExport.SurfaceScale>,
    ): ExportOutcome {
        val newNameValue = modelName.trim()
        require(isWritableName(newNameValue)) { "model name is not writable" }

        val field = findModelNameField(templateBytes)
        val outputs = parseOutputBlocks(templateBytes)
        require(outputs.isNotEmpty()) { "template has no outputs" }

        // Work on a copy. Outputs are rewritten in the ORIGINAL layout first (offsets are
        // only stable there), then the name is spliced last.
        val bytes = templateBytes.copyOf()
        val changes = ArrayList<OutputChange>()
        // Holds, per recognised output name, the endpoints it must have after export: the template
        // values when unscaled or unchanged, the new values otherwise.
        val expectedEndpoints = HashMap<String, Pair<Int, Int>>()

        for (block in outputs) {
            // Outputs that map to no surface are left untouched and are not checked later.
            val surface = surfaceForOutputName(block.name) ?: continue
            expectedEndpoints[block.name] = block.maxValue to block.minValue
            val scale = scales[surface] ?: continue
            val newMax = scaleEndpoint(block.maxValue, scale.scalePlus)
            val newMin = scaleEndpoint(block.minValue, scale.scaleMinus)
            // A scale that reproduces both template values records no change and writes nothing.
            if (newMax == block.maxValue && newMin == block.minValue) continue
            changes.add(OutputChange(block.name, surface, block.maxValue, block.minValue, newMax, newMin))
            expectedEndpoints[block.name] = newMax to newMin
            if (newMax != block.maxValue) writeInt16Le(bytes, block.maxValueOffset, newMax)
            if (newMin != block.minValue) writeInt16Le(bytes, block.minValueOffset, newMin)
        }

        // Splice the model name (with its length prefix).
        val nameBytes = newNameValue.toByteArray(Charsets.US_ASCII)
        // Example: a 200-byte array whose old name has 8 bytes, receiving a 5-byte name, gives 197
        // bytes.
        val spliced = ByteArray(bytes.size - field.length + nameBytes.size)
        bytes.copyInto(spliced, 0, 0, field.lengthByteOffset)
        // This fits in one byte because isWritableName caps names at 32 characters.
        spliced[field.lengthByteOffset] = nameBytes.size.toByte()
        nameBytes.copyInto(spliced, field.nameStart)
        // This copy starts at the old nameEnd, so the NUL terminator and everything after it
        // follow the new name unchanged.
        bytes.copyInto(spliced, field.nameStart + nameBytes.size, field.nameEnd, bytes.size)

        // Verify: name round-trips, output names unchanged, only planned endpoints differ.
        val verifyField = findModelNameField(spliced)
        require(String(spliced, verifyField.nameStart, verifyField.length, Charsets.US_ASCII) == newNameValue) {
            "name verification failed"
        }
        val verifyOutputs = parseOutputBlocks(spliced)
        // Comparing the name lists shows that the shifted bytes still parse into the same outputs
        // in the same order.
        require(verifyOutputs.map { it.name } == outputs.map { it.name }) {
            "output verification failed"
        }
        for (output in verifyOutputs) {
            val expected = expectedEndpoints[output.name] ?: continue
            require(output.maxValue == expected.first && output.minValue == expected.second) {
                "endpoint verification failed for ${output.name}"
            }
        }

        return ExportOutcome(spliced, changes)
    }

    /** Surfaces present in the template that have no calibration. */
    fun fullThrowSurfaces(
        templateBytes: ByteArray,
        calibrations: Map<ModelSurface, CockpitSxExport.SurfaceScale>,
    ): List<ModelSurface> {
        // The result lists surfaces in a fixed order, each at most once, no matter how many
        // outputs share a surface.
        val present = parseOutputBlocks(templateBytes)
            .mapNotNull { surfaceForOutputName(it.name) }
            .toSet()
        return listOf(
            ModelSurface.AILERONS,
            ModelSurface.FLAPS,
            ModelSurface.ELEVATOR,
            ModelSurface.RUDDER,
        ).filter { it in present && it !in calibrations }
    }

    /**
     * The name bytes occupy [nameStart, nameEnd), and the zero terminator sits at nameEnd.
     */
    private data class NameField(
        val lengthByteOffset: Int,
        val length: Int,
    ) {
        val nameStart: Int get() = lengthByteOffset + 1
        val nameEnd: Int get() = nameStart + length
    }

    /**
     * Each offset points at the low byte of its little-endian 16-bit endpoint.
     */
    private data class OutputBlock(
        val name: String,
        val maxValue: Int,
        val minValue: Int,
        val maxValueOffset: Int,
        val minValueOffset: Int,
    )

    /**
     * Only offsets 4..32 are tried as the length byte. For a candidate at offset 10 with length 8,
     * the name is bytes 11..18 and byte 19 must be zero.
     */
    private fun findModelNameField(bytes: ByteArray): NameField {
        require(bytes.size > 40 &&
            bytes[0].toInt() == 0x46 && bytes[1].toInt() == 0x52 &&
            bytes[2].toInt() == 0x53 && bytes[3].toInt() == 0x4B) {
            "template has no FRSK header"
        }
        // The model name is a length-prefixed, NUL-terminated printable ASCII string in the
        // header region; the first candidate is taken.
        for (offset in 4 until 33) {
            val length = bytes[offset].toInt() and 0xFF
            if (length !in 1..32) continue
            val end = offset + 1 + length
            if (end >= bytes.size) continue
            if (!bytes.isPrintableAscii(offset + 1, end)) continue
            if (bytes[end].toInt() != 0) continue
            return NameField(offset, length)
        }
        throw IllegalArgumentException("template model name not found")
    }

    private fun readInt16Le(bytes: ByteArray, offset: Int): Int {
        val value = (bytes[offset].toInt() and 0xFF) or
            ((bytes[offset + 1].toInt() and 0xFF) shl 8)
        // Sign extension example: bytes 0x18, 0xFC give 0xFC18 = 64536, and 64536 - 65536 = -1000.
        return if (value >= 0x8000) value - 0x10000 else value
    }

    /**
     * The masks store negative values as two's complement, so -1000 is written as 0x18 then 0xFC.
     */
    private fun writeInt16Le(bytes: ByteArray, offset: Int, value: Int) {
        bytes[offset] = (value and 0xFF).toByte()
        bytes[offset + 1] = ((value shr 8) and 0xFF).toByte()
    }

    /**
     * After a match, scanning resumes just past the min value so endpoint bytes are not reread as
     * names. Otherwise it advances one byte at a time.
     */
    private fun parseOutputBlocks(bytes: ByteArray): List<OutputBlock> {
        val blocks = ArrayList<OutputBlock>()
        var offset = 0
        while (offset + 2 < bytes.size) {
            val length = bytes[offset].toInt() and 0xFF
            if (length in 1..20 && offset + 1 + length <= bytes.size &&
                bytes.isPrintableAscii(offset + 1, offset + 1 + length)) {
                val name = String(bytes, offset + 1, length, Charsets.US_ASCII)
                if (surfaceForOutputName(name) != null) {
                    val pair = findPairAfter(bytes, offset + 1 + length, name)
                    if (pair != null) {
                        blocks.add(pair)
                        offset = pair.minValueOffset + 2
                        continue
                    }
                }
            }
            offset++
        }
        return blocks
    }

    private fun findPairAfter(bytes: ByteArray, nameEnd: Int, name: String): OutputBlock? {
        // The window reaches at most 16 bytes past the name and is capped at size - 8, so reads up
        // to offset + 7 stay in bounds.
        val searchEnd = minOf(nameEnd + 16, bytes.size - 8)
        for (offset in nameEnd..searchEnd) {
            // Marker `80 80 82`, max value, `82`, min value.
            if (bytes[offset] != 0x80.toByte() ||
                bytes[offset + 1] != 0x80.toByte() ||
                bytes[offset + 2] != 0x82.toByte() ||
                bytes[offset + 5] != 0x82.toByte()
            ) continue
            // The layout is marker bytes at +0..+2, max at +3..+4, a separator at +5 and min at
            // +6..+7.
            val maxValue = readInt16Le(bytes, offset + 3)
            val minValue = readInt16Le(bytes, offset + 6)
            // Only the first marker is used. If its max is not positive or its min is not
            // negative, the name is rejected without searching further.
            if (maxValue <= 0 || minValue >= 0) return null
            return OutputBlock(
                name = name,
                maxValue = maxValue,
                minValue = minValue,
                maxValueOffset = offset + 3,
                minValueOffset = offset + 6,
            )
        }
        return null
    }

    /**
     * The range is from inclusive to to exclusive, and an empty range counts as printable.
     */
    private fun ByteArray.isPrintableAscii(from: Int, to: Int): Boolean {
        for (i in from until to) {
            val value = this[i].toInt() and 0xFF
            if (value !in 0x20..0x7E) return false
        }
        return true
    }

    /**
     * The scale is a fraction of 1000, not of the endpoint, and the clamp stops the magnitude from
     * growing. For -800 with scale 0.65, 650 fits in 0..800, giving -650. With scale 1.2, 1200
     * clamps to 800 and the endpoint stays -800. A null scale or a zero endpoint returns the value
     * unchanged.
     */
    private fun scaleEndpoint(value: Int, scale: Float?): Int {
        if (scale == null || value == 0) return value
        val magnitude = (scale * 1000f).roundToInt().coerceIn(0, minOf(1000, abs(value)))
        return if (value < 0) -magnitude else magnitude
    }
}
