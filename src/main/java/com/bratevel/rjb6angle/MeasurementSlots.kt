/*
 * Manages measurement slots. It creates ids and default names, finds surfaces that were measured
 * on one side only, turns a slot's deflections into per-surface export scales, and converts a list
 * of slots to and from a small JSON document. toJson writes the document directly with a
 * StringBuilder. fromJson runs JsonParser to build a JsonValue tree, then reads that tree
 * leniently, using defaults for fields that are missing or have the wrong type. The object keeps
 * no state, and each SimpleDateFormat is created inside its call.
 */
package com.bratevel.rjb6angle

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Managed measurement slots.
 *
 * A slot is a named, independent set of 0/max± deflection numbers for the
 * measured controls. Slots are serialized to and from a small JSON document.
 */
object MeasurementSlots {

    fun newId(): String = UUID.randomUUID().toString()

    /**
     * Returns planeName unchanged when it is given. Otherwise it returns "Measurements " followed
     * by now, formatted as yyyy-MM-dd HH:mm in the JVM's default time zone.
     */
    fun defaultName(planeName: String?, now: Long = System.currentTimeMillis()): String {
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(now))
        return planeName ?: "Measurements $date"
    }

    /**
     * Uses the same pattern as defaultName. Locale.US keeps the digits ASCII on any device locale.
     */
    fun displayDate(createdAt: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(createdAt))

    /**
     * True when throws were measured on only ONE travel side
     * (maxPlus xor maxMinus).
     */
    fun isOneSided(entry: SlotEntry): Boolean =
        (entry.maxPlus == null) != (entry.maxMinus == null)

    /** Surfaces the slot measured one-sided. */
    fun oneSidedSurfaces(slot: MeasurementSlot): List<ModelSurface> =
        oneSidedSurfaces(slot.entries)

    /** Raw-entries variant of [oneSidedSurfaces]. */
    fun oneSidedSurfaces(entries: List<SlotEntry>): List<ModelSurface> =
        listOf(
            ModelSurface.AILERONS, ModelSurface.FLAPS,
            ModelSurface.ELEVATOR, ModelSurface.RUDDER,
        ).filter { s -> entries.any { it.surface == s && isOneSided(it) } }

    /** Entries that have no surface assigned. */
    fun unusedEntries(slot: MeasurementSlot): List<SlotEntry> =
        slot.entries.filter { it.surface == null }

    /**
     * Per-surface factory scales for one plane's export, derived from the
     * slot's measured deflections. The first entry for each surface wins;
     * surfaces absent from the slot get no entry.
     */
    fun scalesForPlane(
        slot: MeasurementSlot, model: ModelThrows
    ): Map<ModelSurface, CockpitSxExport.SurfaceScale> {
        // Each surface gets at most one entry, because the check below skips surfaces that are
        // already in the map. Entries with no surface are skipped entirely.
        val result = mutableMapOf<ModelSurface, CockpitSxExport.SurfaceScale>()
        for (entry in slot.entries) {
            val surface = entry.surface ?: continue
            if (surface in result) continue
            // Both sides are magnitudes measured from zero. For example, maxPlus 12.5 and maxMinus
            // -8 with zero 2 give up 10.5 and down 10. A side that was never measured stays null
            // and is passed to factoryScales as null.
            val up = entry.maxPlus?.let { kotlin.math.abs(deflection(it, entry.zero)) }
            val down = entry.maxMinus?.let { kotlin.math.abs(deflection(it, entry.zero)) }
            // The plus and minus values that model returns become the SurfaceScale for this
            // surface.
            val (plus, minus) = model.factoryScales(surface, up, down)
            result[surface] = CockpitSxExport.SurfaceScale(plus, minus)
        }
        return result
    }

    /**
     * A missing zero means raw is already relative to neutral.
     */
    private fun deflection(raw: Float, zero: Float?): Float =
        if (zero != null) raw - zero else raw

    // ──────── Tiny JSON ────────

    fun toJson(slots: List<MeasurementSlot>): String {
        val sb = StringBuilder()
        // The version number is written first, ahead of the slots array.
        sb.append("{\"version\":").append(JSON_VERSION).append(",\"slots\":[")
        slots.forEachIndexed { si, slot ->
            if (si > 0) sb.append(',')
            // A missing planeName is written as a JSON null literal rather than an empty string.
            sb.append("{\"id\":").append(quoted(slot.id))
                .append(",\"name\":").append(quoted(slot.name))
                .append(",\"createdAt\":").append(slot.createdAt)
                .append(",\"planeName\":").append(slot.planeName?.let(::quoted) ?: "null")
                .append(",\"entries\":[")
            slot.entries.forEachIndexed { ei, e ->
                if (ei > 0) sb.append(',')
                // The surface is written by its enum name so that fromJson can restore it with
                // valueOf. sourceAddress is stored under the key "address".
                sb.append("{\"label\":").append(quoted(e.label))
                    .append(",\"surface\":").append(e.surface?.name?.let(::quoted) ?: "null")
                    .append(",\"maxPlus\":").append(numOrNull(e.maxPlus))
                    .append(",\"maxMinus\":").append(numOrNull(e.maxMinus))
                    .append(",\"zero\":").append(numOrNull(e.zero))
                    .append(",\"axis\":").append(quoted(e.axis))
                    .append(",\"address\":").append(quoted(e.sourceAddress))
                    .append('}')
            }
            // Closes the entries array and then the slot object.
            sb.append("]}")
        }
        // Closes the slots array and the root object.
        sb.append("]}")
        return sb.toString()
    }

    fun fromJson(json: String): List<MeasurementSlot> {
        // Any parse failure, or a root that is not an object, gives an empty list instead of an
        // exception.
        val root = JsonParser(json).parse() as? JsonValue.Obj ?: return emptyList()
        val slotsArr = root.map["slots"] as? JsonValue.Arr ?: return emptyList()
        val out = mutableListOf<MeasurementSlot>()
        for (s in slotsArr.list) {
            // Array items that are not objects are skipped silently. The same applies to entries
            // below.
            val so = s as? JsonValue.Obj ?: continue
            val entries = mutableListOf<SlotEntry>()
            (so.map["entries"] as? JsonValue.Arr)?.list?.forEach { ev ->
                val eo = ev as? JsonValue.Obj ?: return@forEach
                // An unknown surface name becomes null, so that entry is kept as unassigned and
                // the rest of the file still loads.
                val surface = (eo.map["surface"] as? JsonValue.Str)?.value
                    ?.let { runCatching { ModelSurface.valueOf(it) }.getOrNull() }
                // Missing fields fall back to defaults: label "", axis "X", address "". Numbers
                // become null.
                entries += SlotEntry(
                    label = (eo.map["label"] as? JsonValue.Str)?.value ?: "",
                    surface = surface,
                    maxPlus = (eo.map["maxPlus"] as? JsonValue.Num)?.value?.toFloat(),
                    maxMinus = (eo.map["maxMinus"] as? JsonValue.Num)?.value?.toFloat(),
                    zero = (eo.map["zero"] as? JsonValue.Num)?.value?.toFloat(),
                    axis = (eo.map["axis"] as? JsonValue.Str)?.value ?: "X",
                    sourceAddress = (eo.map["address"] as? JsonValue.Str)?.value ?: "",
                )
            }
            // A slot without an id gets a fresh UUID, so it gets a different id each time it is
            // loaded. A missing createdAt becomes 0.
            out += MeasurementSlot(
                id = (so.map["id"] as? JsonValue.Str)?.value ?: newId(),
                name = (so.map["name"] as? JsonValue.Str)?.value ?: "Slot",
                createdAt = (so.map["createdAt"] as? JsonValue.Num)?.value?.toLong() ?: 0L,
                entries = entries,
                planeName = (so.map["planeName"] as? JsonValue.Str)?.value,
            )
        }
        return out
    }

    private fun quoted(s: String): String {
        val sb = StringBuilder("\"")
        for (c in s) {
            when (c) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                '\b' -> sb.append("\\b")
                '\u000C' -> sb.append("\\f")
                else -> if (c.code < 0x20) sb.append("\\u%04x".format(c.code)) else sb.append(c)
            }
        }
        sb.append('"')
        return sb.toString()
    }

    /**
     * The Float is widened to Double before printing, so 1.1f is written as 1.100000023841858.
     * Reading it back with toFloat returns 1.1f.
     */
    private fun numOrNull(v: Float?): String = v?.toDouble()?.toString() ?: "null"

    /**
     * The parsed JSON tree. Bool and Null values can be produced, but fromJson's type casts treat
     * them the same as an absent field.
     */
    private sealed class JsonValue {
        class Obj(val map: Map<String, JsonValue>) : JsonValue()
        class Arr(val list: List<JsonValue>) : JsonValue()
        class Str(val value: String) : JsonValue()
        class Num(val value: Double) : JsonValue()
        class Bool(val value: Boolean) : JsonValue()
        object Null : JsonValue()
    }

    /**
     * A recursive-descent parser with a single cursor. Each parse method starts at pos and leaves
     * pos just past the value it read.
     */
    private class JsonParser(private val text: String) {
        private var pos = 0

        /**
         * Returns null if any check fails, or if anything other than whitespace follows the value;
         * for example, "{} x" gives null.
         */
        fun parse(): JsonValue? = try {
            skipWs()
            val v = parseValue()
            skipWs()
            if (pos == text.length) v else null
        } catch (e: Exception) {
            null
        }

        private fun skipWs() {
            while (pos < text.length && text[pos].isWhitespace()) pos++
        }

        private fun parseValue(): JsonValue {
            skipWs()
            check(pos < text.length) { "unexpected end of JSON" }
            // The first character picks the value type. Anything unrecognised is handed to
            // parseNumber, which rejects it if no number characters are present.
            return when (text[pos]) {
                '{' -> parseObj()
                '[' -> parseArr()
                '"' -> JsonValue.Str(parseString())
                't' -> { expect("true"); JsonValue.Bool(true) }
                'f' -> { expect("false"); JsonValue.Bool(false) }
                'n' -> { expect("null"); JsonValue.Null }
                else -> parseNumber()
            }
        }

        private fun parseObj(): JsonValue.Obj {
            // Steps past the opening brace.
            pos++
            val map = LinkedHashMap<String, JsonValue>()
            skipWs()
            // Handles an empty object, which has no key to read.
            if (pos < text.length && text[pos] == '}') { pos++; return JsonValue.Obj(map) }
            while (true) {
                skipWs()
                // Keys must be quoted strings. A repeated key overwrites the earlier value, so the
                // last one wins.
                val key = parseString()
                skipWs()
                check(pos < text.length && text[pos] == ':') { "expected ':'" }
                pos++
                map[key] = parseValue()
                skipWs()
                check(pos < text.length) { "unterminated object" }
                when (text[pos]) {
                    ',' -> pos++
                    '}' -> { pos++; return JsonValue.Obj(map) }
                    else -> error("expected ',' or '}'")
                }
            }
        }

        private fun parseArr(): JsonValue.Arr {
            // Steps past the opening bracket.
            pos++
            val list = ArrayList<JsonValue>()
            skipWs()
            if (pos < text.length && text[pos] == ']') { pos++; return JsonValue.Arr(list) }
            while (true) {
                // A trailing comma, as in [1,], fails here: parseValue reaches ']' and parseNumber
                // then reports "expected number".
                list += parseValue()
                skipWs()
                check(pos < text.length) { "unterminated array" }
                when (text[pos]) {
                    ',' -> pos++
                    ']' -> { pos++; return JsonValue.Arr(list) }
                    else -> error("expected ',' or ']'")
                }
            }
        }

        private fun parseString(): String {
            check(pos < text.length && text[pos] == '"') { "expected string" }
            pos++
            val sb = StringBuilder()
            while (pos < text.length) {
                // pos advances before the character is handled, so after a backslash, pos already
                // points at the escape letter.
                val c = text[pos++]
                when (c) {
                    '"' -> return sb.toString()
                    '\\' -> {
                        check(pos < text.length) { "unterminated escape" }
                        when (text[pos++]) {
                            '"' -> sb.append('"')
                            '\\' -> sb.append('\\')
                            '/' -> sb.append('/')
                            'n' -> sb.append('\n')
                            'r' -> sb.append('\r')
                            't' -> sb.append('\t')
                            'b' -> sb.append('\b')
                            'f' -> sb.append('\u000C')
                            'u' -> {
                                check(pos + 4 <= text.length) { "bad unicode escape" }
                                val code = text.substring(pos, pos + 4).toIntOrNull(16)
                                    ?: error("bad unicode escape")
                                pos += 4
                                sb.append(code.toChar())
                            }
                            else -> error("bad escape")
                        }
                    }
                    else -> sb.append(c)
                }
            }
            // Reached only when the text ends before the closing quote.
            error("unterminated string")
        }

        private fun parseNumber(): JsonValue.Num {
            val start = pos
            while (pos < text.length && text[pos] in "-+0123456789.eE") pos++
            check(pos > start) { "expected number" }
            return JsonValue.Num(text.substring(start, pos).toDoubleOrNull()
                ?: error("bad number"))
        }

        private fun expect(word: String) {
            // Matches the whole literal at pos, so a truncated "nul" fails here.
            check(text.startsWith(word, pos)) { "expected $word" }
            pos += word.length
        }
    }

    /**
     * Written at the start of every document by toJson.
     */
    private const val JSON_VERSION = 1
}
