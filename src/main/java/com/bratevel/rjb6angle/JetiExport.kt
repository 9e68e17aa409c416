/*
 * Edits a Jeti model JSON template as raw UTF-8 text rather than parsing it into a tree. build
 * finds the Global section and the servo blocks by exact key patterns, works out the replacements
 * as (start, end, text) triples that point into the unchanged source string, and applies them all
 * at once at the end. parseServoBlocks is the single scanner for servo data, and both build and
 * fullThrowSurfaces depend on it, so any change to how blocks are recognised changes both results.
 * Matching only works when there is no whitespace between a key, its colon and its value.
 */
package com.bratevel.rjb6angle

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Jeti model (.jsn) export.
 *
 * A Jeti model file is one compact JSON object with a `"Global"` section followed by
 * a `"Type-Specific"` section holding the servo blocks. Each servo block carries
 * plain-integer `Max-Positive` / `Max-Negative` travel endpoints, their limits and a
 * `Middle` value.
 *
 * The export splice-edits a template in place instead of rebuilding it: the Global
 * `Name` and `Filename` are replaced, and for servo blocks whose Servo-Code maps to a
 * surface with a calibration scale, the travel endpoints are scaled and a non-zero
 * `Middle` is reset to 0. Everything else in the template is left untouched.
 */
object JetiExport {

    /** The two model templates. */
    enum class Template(val displayName: String) {
        EVOA("EVOA"),
        AVAL("Avalanche Mini"),
    }

    /** Default model slot used for the export filename. */
    const val DEFAULT_SLOT = 36

    const val TEMPLATE_EVOA_SHA256 =
        "1748ddf980c6997702ae7154d028f7348a2ca67fe104e265913f6429bc8010c4"
    const val TEMPLATE_AVAL_SHA256 =
        "70eb6bdc2963090fd1200e37105fde4b422fe5570c2971dc8648536e1107db91"

    /**
     * The when expression must cover every Template entry, so adding an entry will not compile
     * until its hash constant is mapped here.
     */
    fun sha256For(template: Template): String = when (template) {
        Template.EVOA -> TEMPLATE_EVOA_SHA256
        Template.AVAL -> TEMPLATE_AVAL_SHA256
    }

    /** Template choice per model shape — V-tail ⇒ Avalanche, everything else ⇒ EVOA. */
    fun templateFor(model: ModelThrows): Template =
        if (model.isVTail()) Template.AVAL else Template.EVOA

    /** Which surface a Servo-Code belongs to; null = untouched block. */
    fun surfaceForServoCode(code: Int): ModelSurface? = when (code) {
        in 257..260 -> ModelSurface.AILERONS
        in 261..264 -> ModelSurface.FLAPS
        in 265..266 -> ModelSurface.RUDDER
        in 267..268 -> ModelSurface.ELEVATOR
        else -> null
    }

    /** e.g. `0036EVOA.jsn` — 4-digit zero-padded slot + the first four letters/digits
     *  of the model name; null if the name has none. */
    fun exportFileName(slot: Int, modelName: String): String? {
        // Keeps only Unicode letters and digits before taking four of them, so "EVO-A 2" becomes
        // "EVOA".
        val name = modelName.filter { it.isLetterOrDigit() }.take(4)
        if (name.isEmpty()) return null
        // The slot is clamped to 1..9999 and zero-padded under Locale.US so the digits are always
        // ASCII: 36 gives "0036", 0 gives "0001" and 12345 gives "9999".
        return "%04d%s.jsn".format(java.util.Locale.US, slot.coerceIn(1, 9999), name)
    }

    // ---------- in-place splice ----------

    /** Span of the numeric VALUE following `"<key>":` starting at [from] (optional
     *  leading minus), with the key found before [to]. */
    private fun numberSpan(text: String, key: String, from: Int, to: Int): IntRange? {
        // The needle includes the closing quote and colon, so searching for Max-Positive never
        // matches Max-Positive-Limit.
        val needle = "\"$key\":"
        val k = text.indexOf(needle, from)
        // A key that only appears at or after [to] counts as absent, which stops the search from
        // running into the next servo block.
        if (k < 0 || k >= to) return null
        var i = k + needle.length
        var digits = i
        if (digits < to && text[digits] == '-') digits++
        var end = digits
        while (end < to && text[end].isDigit()) end++
        if (end == digits) return null
        return i until end
    }

    /** Span of the string CONTENT of `"<key>":"…"` searching from [from], ending
     *  before [to]. Escaped characters are skipped. */
    private fun stringContentSpan(text: String, key: String, from: Int, to: Int): IntRange? {
        val needle = "\"$key\":\""
        val k = text.indexOf(needle, from)
        if (k < 0 || k >= to) return null
        val start = k + needle.length
        var end = start
        while (end < to && text[end] != '"') {
            // A backslash also skips the following character, so an escaped quote inside the value
            // does not end the span.
            if (text[end] == '\\') end++
            end++
        }
        // An unterminated string that reaches [to] is rejected rather than cut short.
        if (end >= to) return null
        return start until end
    }

    /**
     * Holds the parsed integers together with spans into the original text for the three fields
     * build may rewrite; those offsets are only valid against that unmodified string.
     */
    private data class ServoBlock(
        val index: Int, val code: Int,
        val maxPos: Int, val maxNeg: Int,
        val maxPosLimit: Int, val maxNegLimit: Int,
        val middle: Int,
        val posSpan: IntRange, val negSpan: IntRange, val middleSpan: IntRange,
    )

    private fun parseServoBlocks(text: String): List<ServoBlock> {
        val blocks = mutableListOf<ServoBlock>()
        var start = 0
        while (true) {
            // The anchor requires Type then Index in exactly this order with no whitespace; a
            // servo block written any other way is not found at all.
            val at = text.indexOf("\"Type\":\"Servo\",\"Index\":", start)
            if (at < 0) break
            // Blocks are flat (no nested braces) — the first '}' ends the object.
            val end = text.indexOf('}', at)
            if (end < 0) break
            val pos = numberSpan(text, "Max-Positive", at, end)
            val neg = numberSpan(text, "Max-Negative", at, end)
            val mpl = numberSpan(text, "Max-Positive-Limit", at, end)
            val mnl = numberSpan(text, "Max-Negative-Limit", at, end)
            val mid = numberSpan(text, "Middle", at, end)
            val idx = numberSpan(text, "Index", at, end)
            val code = numberSpan(text, "Servo-Code", at, end)
            // A block missing any of the seven fields is skipped silently instead of failing the
            // export.
            if (pos != null && neg != null && mpl != null && mnl != null &&
                mid != null && idx != null && code != null
            ) {
                // toIntOrNull also rejects values too large for Int, which drops the block the
                // same way as a missing field.
                val indexValue = text.substring(idx).toIntOrNull()
                val codeValue = text.substring(code).toIntOrNull()
                val posValue = text.substring(pos).toIntOrNull()
                val negValue = text.substring(neg).toIntOrNull()
                val mplValue = text.substring(mpl).toIntOrNull()
                val mnlValue = text.substring(mnl).toIntOrNull()
                val midValue = text.substring(mid).toIntOrNull()
                if (indexValue != null && codeValue != null && posValue != null && negValue != null &&
                    mplValue != null && mnlValue != null && midValue != null
                ) {
                    blocks += ServoBlock(
                        index = indexValue,
                        code = codeValue,
                        maxPos = posValue,
                        maxNeg = negValue,
                        maxPosLimit = mplValue,
                        maxNegLimit = mnlValue,
                        middle = midValue,
                        posSpan = pos, negSpan = neg, middleSpan = mid,
                    )
                }
            }
            // The scan continues after the closing brace, so each block is visited once.
            start = end + 1
        }
        return blocks
    }

    /**
     * Servos that are mirrored relative to the first (lowest index) servo of the same
     * surface: their travel asymmetry (|Max-Positive| − |Max-Negative|) has the
     * opposite sign. Symmetric servos are never treated as mirrored.
     */
    private fun mirroredServoIndices(blocks: List<ServoBlock>): Set<Int> {
        val out = mutableSetOf<Int>()
        // Unmapped codes are filtered out first, so the grouping key is never null and only
        // surfaces with a servo code are compared.
        for ((_, col) in blocks.filter { surfaceForServoCode(it.code) != null }
            .groupBy { surfaceForServoCode(it.code) }) {
            // A surface with a single servo has nothing to be mirrored against.
            if (col.size < 2) continue
            val sorted = col.sortedBy { it.index }
            val ref = sorted.first()
            val refDiff = abs(ref.maxPos) - abs(ref.maxNeg)
            if (refDiff == 0) continue
            sorted.drop(1).forEach { b ->
                val diff = abs(b.maxPos) - abs(b.maxNeg)
                // Example: the reference has 100/-80 (diff 20) and the other servo has 80/-100
                // (diff -20); the signs differ, so that servo's index is added.
                if (diff != 0 && (diff > 0) != (refDiff > 0)) out += b.index
            }
        }
        return out
    }

    /**
     * Example: value -100, scale 0.8, limit -90 gives a magnitude of 80, which is returned as -80.
     * A null scale or a zero value leaves the endpoint unchanged.
     */
    private fun scaleEndpoint(value: Int, scale: Float?, limit: Int): Int {
        if (scale == null || value == 0) return value
        // Because of the clamp the magnitude can never grow beyond the original endpoint, so a
        // scale above 1 has no effect and a negative scale gives 0.
        val mag = (abs(value) * scale).roundToInt()
            .coerceIn(0, abs(value))
        // Never push a travel past its own limit.
        val capped = if (abs(value) <= abs(limit))
            min(mag, abs(limit)) else mag
        return if (value < 0) -capped else capped
    }

    private fun escapeJson(s: String): String = buildString {
        for (c in s) when (c) {
            '"' -> append("\\\"")
            '\\' -> append("\\\\")
            else -> if (c.code < 0x20) append("\\u%04x".format(c.code)) else append(c)
        }
    }

    /**
     * One report entry for each servo whose travel or Middle is rewritten, holding both the before
     * and after values.
     */
    data class ServoChange(
        val servoIndex: Int, val servoCode: Int, val surface: ModelSurface?,
        val oldPos: Int, val oldNeg: Int, val newPos: Int, val newNeg: Int,
        /** Non-zero means the template's saved Middle was reset to 0. */
        val oldMiddle: Int = 0, val newMiddle: Int = 0,
    )

    /**
     * The ByteArray is compared by reference in the generated equals, so two outcomes with equal
     * bytes are not equal.
     */
    data class ExportOutcome(val json: ByteArray, val changes: List<ServoChange>)

    /**
     * Build the export bytes: template + name + filename edits, travels scaled.
     * Surfaces absent from [scales] keep their template travels untouched.
     */
    fun build(
        templateBytes: ByteArray,
        modelName: String,
        fileName: String,
        scales: Map<ModelSurface, CockpitSxExport.SurfaceScale>,
    ): ExportOutcome {
        val text = String(templateBytes, Charsets.UTF_8)
        val edits = mutableListOf<Triple<Int, Int, String>>() // start, end, replacement
        // --- Global section: prefix = "Global":{ … up to "Type-Specific" key.
        val globalStart = text.indexOf("\"Global\":{", 0)
        /**
         * require throws IllegalArgumentException, so a malformed template aborts the export
         * before any edits are collected.
         */
        require(globalStart >= 0) { "template has no Global section" }
        /**
         * Using the Type-Specific key as the upper bound keeps the Name and Filename searches
         * inside the Global section.
         */
        val typeSpecific = text.indexOf("\"Type-Specific\"", globalStart)
        require(typeSpecific > globalStart) { "template Global section is not bounded" }
        // Model name first (offset order ascending, applied descending at the end).
        val nameSpan = requireNotNull(stringContentSpan(text, "Name", globalStart, typeSpecific)) {
            "template Global has no Name"
        }
        /**
         * last + 1 turns the inclusive range into an exclusive end; for an empty string at offset
         * 50 the range is 50 until 50, last is 49, and the edit is a zero-length insert at 50. The
         * model name is trimmed, but the file name is not.
         */
        edits += Triple(nameSpan.first, nameSpan.last + 1, escapeJson(modelName.trim()))
        val fileSpan = requireNotNull(stringContentSpan(text, "Filename", globalStart, typeSpecific)) {
            "template Global has no Filename"
        }
        edits += Triple(fileSpan.first, fileSpan.last + 1, escapeJson(fileName))

        // --- Servo blocks: travels = template travel × calibration scale.
        val blocks = parseServoBlocks(text)
        /**
         * Mirroring is worked out across all mapped blocks, including surfaces that will not be
         * scaled.
         */
        val mirrored = mirroredServoIndices(blocks)
        val changes = mutableListOf<ServoChange>()
        for (b in blocks) {
            val surface = surfaceForServoCode(b.code) ?: continue
            val scale = scales[surface] ?: continue // no record → leave template travel
            // Mirrored servos take the opposite side's scale.
            val onPlus = b.index in mirrored
            val newPos = scaleEndpoint(b.maxPos, if (onPlus) scale.scaleMinus else scale.scalePlus, b.maxPosLimit)
            val newNeg = scaleEndpoint(b.maxNeg, if (onPlus) scale.scalePlus else scale.scaleMinus, b.maxNegLimit)
            // A non-zero Middle is reset to 0.
            val resetMiddle = b.middle != 0
            // Blocks with nothing to change produce neither a report entry nor an edit.
            if (newPos == b.maxPos && newNeg == b.maxNeg && !resetMiddle) continue
            changes += ServoChange(
                b.index, b.code, surface, b.maxPos, b.maxNeg, newPos, newNeg,
                oldMiddle = b.middle, newMiddle = if (resetMiddle) 0 else b.middle,
            )
            // Only values that actually change are replaced, so every other byte of the block
            // keeps the template's formatting.
            if (newPos != b.maxPos) edits += Triple(b.posSpan.first, b.posSpan.last + 1, newPos.toString())
            if (newNeg != b.maxNeg) edits += Triple(b.negSpan.first, b.negSpan.last + 1, newNeg.toString())
            if (resetMiddle) edits += Triple(b.middleSpan.first, b.middleSpan.last + 1, "0")
        }
        // Apply bottom-up so earlier offsets stay valid.
        val sb = StringBuilder(text)
        /**
         * Spans never overlap, so applying edits from the highest start offset downwards leaves
         * every lower offset valid.
         */
        for ((s, e, r) in edits.sortedByDescending { it.first }) sb.replace(s, e, r)
        val out = sb.toString().toByteArray(Charsets.UTF_8)
        return ExportOutcome(out, changes)
    }

    /** Surfaces present in the template's servo blocks that have no calibration. */
    fun fullThrowSurfaces(
        templateBytes: ByteArray,
        calibrations: Map<ModelSurface, CockpitSxExport.SurfaceScale>,
    ): List<ModelSurface> {
        // Reuses the same block scanner as build, so a surface counts as present only if at least
        // one of its servo blocks parses completely.
        val blocks = parseServoBlocks(String(templateBytes, Charsets.UTF_8))
        val moving = blocks.mapNotNull { surfaceForServoCode(it.code) }.toSet()
        // The result always follows this fixed surface order, whatever order the blocks appear in
        // the template.
        return listOf(ModelSurface.AILERONS, ModelSurface.FLAPS,
            ModelSurface.ELEVATOR, ModelSurface.RUDDER)
            .filter { it in moving && it !in calibrations }
    }
}
