/*
 * Builds the material for a verification handoff. It maps a stored radio label to a position in
 * the fixed radio list. It keeps one built-file record per plane, where a strictly newer timestamp
 * wins, and round-trips those records through a compact JSON string using its own writer and
 * parser. assemble turns the briefing fields into a subject, a body and an attachment list, and
 * recordsForSlot turns measurement entries into session records, deriving each deflection from the
 * zero and the extremes. The record helpers return new or unchanged maps instead of mutating their
 * input, and fromJson yields an empty map on unreadable text instead of throwing.
 */
package com.bratevel.rjb6angle

/**
 * Magic Muse handoff helpers.
 *
 *  - Radio-brand choices, matched against a stored radio label.
 *  - Built-file references per plane in [BuiltFileRecord], stored as
 *    a small hand-rolled JSON map (see [toJson] / [fromJson]).
 *  - Verification request assembly: subject + body + up to two attachments.
 *  - Measurement entries packaging for verification.
 */
object MagicMuseExport {

    /** Radio brands offered for Magic Muse (display labels, not keys). */
    val RADIO_CHOICES = listOf(
        "PowerBox CORE / ATOM",
        "Multiplex Cockpit SX",
        "Jeti",
        "FrSky",
        "Other radio",
    )

    /** Index into [RADIO_CHOICES] that matches the radio label, or 0 when none matches. */
    fun radioIndexFor(radioLabel: String?): Int {
        // A null, empty or whitespace-only label gets index 0, which is the same result as a real
        // match on the first choice.
        if (radioLabel.isNullOrBlank()) return 0
        return RADIO_CHOICES.indexOfFirst {
            // A choice matches when the label starts with the part of the choice before " /" (the
            // whole choice if it has none) or when the choice starts with the label. For example,
            // "Other radio 2" matches "Other radio" and gives 4. The first match in list order
            // wins, and -1 for no match is lifted to 0.
            radioLabel.startsWith(it.substringBefore(" /")) || it.startsWith(radioLabel)
        }.coerceAtLeast(0)
    }

    /** Built-file reference for one plane. */
    data class BuiltFileRecord(
        val fileName: String,
        val radio: String,
        val timestampMillis: Long,
    )

    /**
     * Record the built-file reference for a plane, overwriting any older one.
     * An existing record that is at least as new is kept.
     */
    fun recorded(
        records: Map<String, BuiltFileRecord>,
        planeId: String,
        record: BuiltFileRecord,
    ): Map<String, BuiltFileRecord> {
        val existing = records[planeId]
        /**
         * Equal timestamps keep the stored record: with an existing timestamp of 100, a new record
         * at 100 returns the same map instance, while one at 101 replaces it.
         */
        if (existing != null && existing.timestampMillis >= record.timestampMillis) return records
        /**
         * The input map is copied rather than changed, so callers must keep the returned map to
         * see the update.
         */
        val out = records.toMutableMap()
        out[planeId] = record
        return out
    }

    /** Most recent built record across all planes, if any. */
    fun newestOverall(records: Map<String, BuiltFileRecord>): BuiltFileRecord? =
        records.values.maxByOrNull { it.timestampMillis }

    /** Serialize the reference map to a small JSON string for persistence. */
    fun toJson(records: Map<String, BuiltFileRecord>): String {
        val sb = StringBuilder()
        // An empty map serializes as {"version":1,"files":{}}; each plane then adds an entry such
        // as "p1":{"fileName":"a","radio":"b","timestamp":5}.
        sb.append("{\"version\":$JSON_VERSION,\"files\":{")
        var first = true
        for ((planeId, ref) in records) {
            // A comma is written before every entry except the first, so the output never has a
            // leading or trailing comma.
            if (!first) sb.append(',')
            first = false
            // Plane ids and string fields go through quoted so that quotes, backslashes and
            // control characters stay valid JSON.
            sb.append("${quoted(planeId)}:{")
            sb.append("\"fileName\":${quoted(ref.fileName)},")
            sb.append("\"radio\":${quoted(ref.radio)},")
            // The timestamp is written as a bare integer, and fromJson reads it back as a Double
            // before converting it to Long.
            sb.append("\"timestamp\":${ref.timestampMillis}")
            sb.append('}')
        }
        // One brace closes the files object and the other closes the root object.
        sb.append("}}")
        return sb.toString()
    }

    /**
     * Parse a reference map from its JSON string. Forgiving of whitespace; a malformed payload
     * yields an empty map rather than throwing.
     */
    fun fromJson(json: String): Map<String, BuiltFileRecord> {
        val root = JsonParser(json).parse()
        // parse returns null for malformed text or trailing garbage, so the safe cast turns every
        // parse failure into an empty map.
        val obj = root as? JsonValue.Obj ?: return emptyMap()
        // A root without a "files" object, or with a non-object "files", also yields an empty map
        // rather than an error.
        val files = obj.map["files"] as? JsonValue.Obj ?: return emptyMap()
        val out = mutableMapOf<String, BuiltFileRecord>()
        for ((planeId, value) in files.map) {
            // Entries whose value is not an object are skipped individually, so one bad plane does
            // not discard the others.
            val ref = value as? JsonValue.Obj ?: continue
            // fileName is the only required field; an entry without a string fileName is dropped.
            val fileName = (ref.map["fileName"] as? JsonValue.Str)?.value ?: continue
            // A missing or mistyped radio becomes an empty string and a missing timestamp becomes
            // 0, so such a record loses to any real timestamp in recorded.
            out[planeId] = BuiltFileRecord(
                fileName = fileName,
                radio = (ref.map["radio"] as? JsonValue.Str)?.value ?: "",
                timestampMillis = (ref.map["timestamp"] as? JsonValue.Num)?.value?.toLong() ?: 0L,
            )
        }
        return out
    }

    /** Subject, body and attachment names of a verification request. */
    data class Package(
        val subject: String,
        val body: String,
        val attachments: List<String>,
    )

    /** Support contact address. */
    const val SUPPORT_EMAIL = "support@hobbyshop.example"

    /**
     * Assemble subject, body, and attachments from the briefing fields.
     *
     * Attaches the session file always; attaches the radio file when [radioFileName] is non-null.
     * [radioFileAppBuilt] tunes the wording in the body.
     */
    fun assemble(
        planeName: String,
        radioName: String,
        appVersionName: String,
        sessionFileName: String,
        radioFileName: String?,
        radioFileAppBuilt: Boolean,
    ): Package {
        // Trimming first means whitespace-only names count as empty in both the subject and the
        // body.
        val plane = planeName.trim()
        val radio = radioName.trim()

        val subject = buildString {
            append("Magic Muse verification")
            // With plane "Cub" and radio "X", the subject gains " — Cub (X)"; each part is left
            // out when its trimmed value is empty.
            if (plane.isNotEmpty()) { append(" — "); append(plane) }
            if (radio.isNotEmpty()) { append(" ("); append(radio); append(')') }
        }

        // The session file is always first and the radio file, when present, second, so the list
        // holds one or two names.
        val attachments = buildList {
            add(sessionFileName)
            if (radioFileName != null) add(radioFileName)
        }

        val body = buildString {
            append("Super Muse verification request — Acme Magic Sensors")
            // A blank version string leaves out the " v" suffix, and the sentence ends with "."
            // either way.
            if (appVersionName.isNotBlank()) { append(" v"); append(appVersionName) }
            append(".\n\n")
            append("Plane: ").append(plane.ifEmpty { "(not named)" }).append('\n')
            append("Radio to build for: ").append(radio.ifEmpty { "(not named)" }).append('\n')
            append('\n')
            append("Attached:\n")
            append("• Session file ").append(sessionFileName)
                .append(" — my sensor measurements.\n")
            // The same null check drives both the attachment list and this line, so the body and
            // the attachments always agree.
            if (radioFileName != null) {
                append("• Radio file ").append(radioFileName).append(
                    if (radioFileAppBuilt) " — built by the app for this plane.\n"
                    else " — from my radio.\n",
                )
            } else {
                append("• No radio file — please build from my session.\n")
            }
            append('\n')
            append("Please verify the build and send it back checked. Get Magic Mused.")
        }

        return Package(subject, body, attachments)
    }

    /** Convert a built [MeasurementSlot] to SessionExport records (for Magic Muse verification). */
    fun recordsForSlot(slot: MeasurementSlot): List<SessionExport.SensorRecord> =
        slot.entries.map { entry ->
            val zero = entry.zero
            val maxPlus = entry.maxPlus
            val maxMinus = entry.maxMinus
            // A deflection is the extreme minus the zero, with a missing zero treated as 0. For
            // example, zero 2 and maxPlus 12 give 10, and a null maxPlus gives null.
            val deflectionUp = maxPlus?.minus(zero ?: 0f)
            val deflectionDown = maxMinus?.minus(zero ?: 0f)
            // The raw, possibly null zero is stored as is, while the deflections use the 0
            // fallback; connected is always written as false here.
            SessionExport.SensorRecord(
                label = entry.label,
                surface = entry.surface,
                bluetoothAddress = entry.sourceAddress,
                axisMode = entry.axis,
                connected = false,
                zero = entry.zero,
                maxPlus = entry.maxPlus,
                maxMinus = entry.maxMinus,
                deflectionPlus = deflectionUp,
                deflectionMinus = deflectionDown,
                calibrationComplete = SessionExport.isCalibrationComplete(
                    entry.zero, entry.maxPlus, entry.maxMinus, deflectionUp, deflectionDown,
                ),
                calibrationOneSided = SessionExport.isCalibrationOneSided(
                    entry.zero, entry.maxPlus, entry.maxMinus,
                ),
            )
        }

    // ---- Minimal JSON model + parser (no external dependency) ----------------------

    private sealed class JsonValue {
        object Null : JsonValue()
        class Bool(val value: Boolean) : JsonValue()
        class Num(val value: Double) : JsonValue()
        class Str(val value: String) : JsonValue()
        class Arr(val list: List<JsonValue>) : JsonValue()
        class Obj(val map: Map<String, JsonValue>) : JsonValue()
    }

    /**
     * Tiny recursive-descent JSON parser covering the subset we emit: objects,
     * arrays, strings, numbers, booleans, null. [parse] returns null on malformed input.
     */
    private class JsonParser(private val text: String) {
        /**
         * pos is the single cursor shared by every parse method, and each method leaves it just
         * past what it consumed.
         */
        private var pos = 0

        /**
         * Any exception thrown while parsing, including those raised by error, is caught here and
         * turned into null.
         */
        fun parse(): JsonValue? = try {
            skipWs()
            val value = parseValue()
            skipWs()
            // Text left over after the first value, apart from whitespace, makes the whole parse
            // fail.
            if (pos == text.length) value else null
        } catch (_: Exception) { null }

        private fun skipWs() {
            while (pos < text.length && text[pos].isWhitespace()) pos++
        }

        private fun parseValue(): JsonValue {
            skipWs()
            // Any first character not listed in the branches below falls through to parseNumber,
            // which rejects it when it is not a number character.
            if (pos >= text.length) error("unexpected end of JSON")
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
            // The opening brace is consumed unchecked because parseValue only calls this on '{'.
            pos++ // '{'
            val map = mutableMapOf<String, JsonValue>()
            skipWs()
            if (pos < text.length && text[pos] == '}') {
                pos++
                return JsonValue.Obj(map)
            }
            while (true) {
                skipWs()
                // Keys must be quoted strings, so a trailing comma before '}' fails here as
                // "expected string".
                val key = parseString()
                skipWs()
                if (pos < text.length && text[pos] == ':') pos++ else error("expected ':'")
                val value = parseValue()
                // Duplicate keys are allowed, and the last value overwrites earlier ones.
                map[key] = value
                skipWs()
                // After each member the parser needs ',' or '}'; reaching the end of the text
                // means an unterminated object.
                when (pos < text.length) {
                    true -> when (text[pos]) {
                        ',' -> pos++
                        '}' -> { pos++; return JsonValue.Obj(map) }
                        else -> error("expected ',' or '}'")
                    }
                    false -> error("unterminated object")
                }
            }
        }

        private fun parseArr(): JsonValue.Arr {
            // As in parseObj, the bracket is already known to be '[' from parseValue.
            pos++ // '['
            val list = mutableListOf<JsonValue>()
            skipWs()
            if (pos < text.length && text[pos] == ']') {
                pos++
                return JsonValue.Arr(list)
            }
            while (true) {
                // After a comma another value is required, so "[1,]" fails when ']' reaches
                // parseNumber.
                list.add(parseValue())
                skipWs()
                when (pos < text.length) {
                    true -> when (text[pos]) {
                        ',' -> pos++
                        ']' -> { pos++; return JsonValue.Arr(list) }
                        else -> error("expected ',' or ']'")
                    }
                    false -> error("unterminated array")
                }
            }
        }

        private fun parseString(): String {
            // The cursor must sit on the opening quote; it is then moved past it before characters
            // are collected.
            if (pos >= text.length || text[pos] != '"') error("expected string")
            pos++
            val sb = StringBuilder()
            while (pos < text.length) {
                // Raw characters, including unescaped control characters, are copied through
                // unchanged until an unescaped quote ends the string.
                val c = text[pos++]
                when (c) {
                    '"' -> return sb.toString()
                    '\\' -> {
                        if (pos >= text.length) error("unterminated escape")
                        when (val e = text[pos++]) {
                            '"' -> sb.append('"')
                            '\\' -> sb.append('\\')
                            '/' -> sb.append('/')
                            'b' -> sb.append('\b')
                            'f' -> sb.append('\u000C')
                            'n' -> sb.append('\n')
                            'r' -> sb.append('\r')
                            't' -> sb.append('\t')
                            'u' -> {
                                if (pos + 4 > text.length) error("bad unicode escape")
                                val hex = text.substring(pos, pos + 4)
                                val code = hex.toIntOrNull(16) ?: error("bad unicode escape")
                                pos += 4
                                // Surrogate halves are appended one by one, so an escaped pair
                                // rebuilds the original UTF-16 character.
                                sb.append(code.toChar())
                            }
                            else -> error("bad escape")
                        }
                    }
                    else -> sb.append(c)
                }
            }
            // Running out of text before the closing quote ends here with an error.
            error("unterminated string")
        }

        private fun parseNumber(): JsonValue.Num {
            val start = pos
            while (pos < text.length && (text[pos] in "-+0123456789.eE")) pos++
            if (pos == start) error("expected number")
            val raw = text.substring(start, pos)
            // Spans such as "1-2" or "--" pass the scan but fail conversion, and that failure
            // makes the whole parse null.
            return JsonValue.Num(raw.toDoubleOrNull() ?: error("bad number"))
        }

        private fun expect(word: String) {
            // Only the exact literal is accepted, so "tru" or "nul" fail.
            if (!text.startsWith(word, pos)) error("expected $word")
            pos += word.length
        }
    }

    /** Quote a raw string for JSON. */
    private fun quoted(s: String): String {
        val sb = StringBuilder("\"")
        for (c in s) when (c) {
            '"' -> sb.append("\\\"")
            '\\' -> sb.append("\\\\")
            '\n' -> sb.append("\\n")
            '\r' -> sb.append("\\r")
            '\t' -> sb.append("\\t")
            '\b' -> sb.append("\\b")
            '\u000C' -> sb.append("\\f")
            else -> if (c < ' ') sb.append(String.format("\\u%04x", c.code)) else sb.append(c)
        }
        sb.append('"')
        return sb.toString()
    }

    /**
     * This number is written into the "version" field of every toJson output.
     */
    private const val JSON_VERSION = 1
}
