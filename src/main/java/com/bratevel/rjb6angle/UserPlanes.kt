/*
 * Matches user-entered plane names against catalog rows, turns captured slot entries into
 * per-surface throws, compares those throws with targets, and round-trips plane lists through a
 * hand-written JSON writer and parser. Typical flow: catalogMatch finds a ModelThrows row,
 * targetsFromCatalog seeds targets from it, and capturedFromEntries feeds compare together with
 * those targets. SURFACE_ORDER is the one ordering shared by targets, compare rows and the JSON
 * targets object, so a surface outside it never reaches any output. The parser reports bad input
 * by returning null instead of throwing, and fromJson turns that into an empty list.
 */
package com.bratevel.rjb6angle

import java.util.Locale
import java.util.UUID
import kotlin.math.abs

/**
 * User-plane domain logic: naming, catalog auto-match, compare math, and the
 * plain-JSON serializer. No android.* imports.
 */
object UserPlanes {

    /** Schema version written by [toJson]. */
    private const val JSON_VERSION = 1

    /** Prefix of ids made by [newId]. */
    const val ID_PREFIX = "user-"

    /** Surface order used for targets, compares and JSON. */
    val SURFACE_ORDER = listOf(
        ModelSurface.AILERONS,
        ModelSurface.FLAPS,
        ModelSurface.ELEVATOR,
        ModelSurface.RUDDER,
    )

    /**
     * The result is 41 characters: the 5-character prefix plus the 36-character UUID text.
     */
    fun newId(): String = ID_PREFIX + UUID.randomUUID().toString()

    // --- naming and catalog auto-match -------------------------------------

    /** Lowercase, collapsed whitespace — the comparison-key baseline. */
    fun normalizeName(name: String): String =
        name.trim().lowercase(Locale.ROOT).replace(Regex("\\s+"), " ")

    /**
     * Does [name] match [model] as a catalog plane? Matches against the full
     * name, the brand-stripped name, and that with a trailing span ("3000m")
     * dropped — so "Shockwave 3000m" equals row "Multiplex Shockwave 3000m".
     */
    fun catalogMatch(name: String, models: List<ModelThrows> = ModelTable.MODELS): ModelThrows? {
        // Makes matching insensitive to case and spacing, e.g. "  SHOCKWAVE   3000m " becomes
        // "shockwave 3000m".
        val query = normalizeName(name)
        // Blank input normalizes to the empty string, so this guard stops it from matching a row
        // whose name also normalizes to empty.
        if (query.isEmpty()) return null
        // When several rows share a key, the first row in list order wins.
        return models.firstOrNull { query in matchKeys(it) }
    }

    /**
     * Keys are rebuilt for every row on every catalogMatch call; nothing is cached.
     */
    private fun matchKeys(model: ModelThrows): Set<String> {
        val full = normalizeName(model.name)
        val keys = mutableSetOf(full)
        val brand = normalizeName(model.brand)
        // Brand "multiplex" with full "multiplex shockwave 3000m" gives "shockwave 3000m"; an
        // empty brand has an empty first word, so it falls through to the else branch.
        val stripped = when {
            brand.isNotEmpty() && full.startsWith("$brand ") ->
                full.removePrefix("$brand ")
            // Only the brand's first word prefixes the name:
            brand.substringBefore(' ').isNotEmpty() &&
                full.startsWith("${brand.substringBefore(' ')} ") ->
                full.removePrefix("${brand.substringBefore(' ')} ")
            else -> full
        }
        // The set removes the duplicate when nothing was stripped.
        keys += stripped
        // Drop a trailing span token ("3000m").
        val dropped = stripped.replace(Regex("\\s+\\d+(\\.\\d+)?\\s*m$"), "")
        // Keeps an empty key out of the set, since an empty stripped name would otherwise add one.
        if (dropped.isNotEmpty()) keys += dropped
        return keys
    }

    /** A catalog row's per-surface pair as targets; empty targets are skipped. */
    fun targetsFromCatalog(model: ModelThrows): Map<ModelSurface, SurfaceTarget> =
        SURFACE_ORDER.mapNotNull { surface ->
            val (plus, minus) = model.factoryDegrees(surface)
            // Surfaces whose SurfaceTarget reports isEmpty are left out, so a row can yield an
            // empty map.
            val target = SurfaceTarget(plus, minus)
            if (target.isEmpty) null else surface to target
        }.toMap()

    // --- compare math -------------------------------------------------------

    /**
     * One surface of a compare: captured throws, target, and the per-direction
     * difference (captured minus target; positive = traveling more than the
     * target). A null difference means that direction was not captured or has
     * no target.
     */
    data class CompareRow(
        val surface: ModelSurface,
        val capturedPlus: Float?,
        val targetPlus: Float?,
        val diffPlus: Float?,
        val capturedMinus: Float?,
        val targetMinus: Float?,
        val diffMinus: Float?,
    )

    /**
     * Captured entries → per-surface (plus, minus) throws: keep the FIRST entry
     * per surface; per-direction throw = abs(limit - trim center), or abs(limit)
     * when the center is unknown.
     */
    fun capturedFromEntries(
        entries: List<SlotEntry>,
    ): Map<ModelSurface, Pair<Float?, Float?>> {  // Pair(plus, minus)
        // LinkedHashMap keeps surfaces in the order of their first entry.
        val byRole = LinkedHashMap<ModelSurface, Pair<Float?, Float?>>()
        for (entry in entries) {
            val surface = entry.surface ?: continue
            // Later entries for a surface are ignored even when the first one has null limits.
            if (surface in byRole) continue
            // Example: maxPlus 25, zero 3 gives 22; maxMinus -18, zero 3 gives abs(-21) = 21; with
            // zero null, maxMinus -18 gives 18. Both directions come out non-negative.
            val plus = entry.maxPlus?.let { limit ->
                abs(entry.zero?.let { limit - it } ?: limit)
            }
            val minus = entry.maxMinus?.let { limit ->
                abs(entry.zero?.let { limit - it } ?: limit)
            }
            byRole[surface] = plus to minus
        }
        return byRole
    }

    /**
     * Builds rows in SURFACE_ORDER; captured surfaces outside that order are dropped.
     */
    fun compare(
        targets: Map<ModelSurface, SurfaceTarget>,
        captured: Map<ModelSurface, Pair<Float?, Float?>>,
    ): List<CompareRow> = SURFACE_ORDER.mapNotNull { surface ->
        val target = targets[surface]
        val measured = captured[surface]
        // A captured pair whose two values are both null still yields a row, with all diffs null.
        if ((target == null || target.isEmpty) && measured == null) return@mapNotNull null
        val capPlus = measured?.first
        val capMinus = measured?.second
        // Example: capturedPlus 22 and targetPlus 20 give diffPlus 2; capturedMinus 18 and
        // targetMinus 20 give diffMinus -2.
        CompareRow(
            surface = surface,
            capturedPlus = capPlus,
            targetPlus = target?.plusDeg,
            diffPlus = if (capPlus != null && target?.plusDeg != null) capPlus - target.plusDeg else null,
            capturedMinus = capMinus,
            targetMinus = target?.minusDeg,
            diffMinus = if (capMinus != null && target?.minusDeg != null) capMinus - target.minusDeg else null,
        )
    }

    // --- JSON ---------------------------------------------------------------

    fun toJson(planes: List<UserPlane>): String {
        val sb = StringBuilder()
        // Output shape: {"version":1,"planes":[{...},...]}, with planes joined by commas and no
        // whitespace.
        sb.append("{\"version\":").append(JSON_VERSION).append(",\"planes\":[")
        planes.forEachIndexed { i, plane ->
            if (i > 0) sb.append(',')
            sb.append("{\"id\":").append(quoted(plane.id))
            sb.append(",\"name\":").append(quoted(plane.name))
            // Null fields are written as the JSON null literal, which fromJson reads back as null
            // because it is not a Num or Str.
            sb.append(",\"spanMm\":").append(plane.spanMm?.toString() ?: "null")
            sb.append(",\"cg\":").append(plane.cg?.let(::quoted) ?: "null")
            // Written as a bare number; fromJson falls back to 0 when it is missing or not a
            // number.
            sb.append(",\"createdAt\":").append(plane.createdAt)
            // Absent, not null, when unset.
            plane.layout?.let { sb.append(",\"layout\":").append(quoted(it.encode())) }
            sb.append(",\"targets\":{")
            var first = true
            // The first flag places commas only between written targets, so skipped or empty
            // surfaces leave no stray comma.
            for (surface in SURFACE_ORDER) {
                val target = plane.targets[surface] ?: continue
                if (target.isEmpty) continue
                if (!first) sb.append(',')
                first = false
                sb.append(quoted(surface.name)).append(":{\"plus\":")
                    .append(numOrNull(target.plusDeg)).append(",\"minus\":")
                    .append(numOrNull(target.minusDeg)).append('}')
            }
            // Closes the targets object and then the plane object.
            sb.append("}}")
        }
        sb.append("]}")
        return sb.toString()
    }

    /**
     * Parse a payload written by [toJson]. Returns an empty list on an
     * unrecognized shape; malformed plane rows are skipped, never thrown.
     */
    fun fromJson(json: String): List<UserPlane> {
        // Input that is not a well-formed JSON object, including trailing text, yields an empty
        // list.
        val root = JsonParser(json).parse() as? JsonValue.Obj ?: return emptyList()
        val planes = root.map["planes"] as? JsonValue.Arr ?: return emptyList()
        val out = mutableListOf<UserPlane>()
        for (entry in planes.list) {
            val obj = entry as? JsonValue.Obj ?: continue
            // A plane needs a string id and a non-blank string name; planes that fail this are
            // skipped, and duplicate ids are kept as separate planes.
            val id = (obj.map["id"] as? JsonValue.Str)?.value ?: continue
            val name = (obj.map["name"] as? JsonValue.Str)?.value ?: continue
            if (name.isBlank()) continue
            val targets = mutableMapOf<ModelSurface, SurfaceTarget>()
            (obj.map["targets"] as? JsonValue.Obj)?.let { targetsObj ->
                for (surface in SURFACE_ORDER) {
                    // Target keys are matched by enum name, the same spelling toJson writes.
                    val t = targetsObj.map[surface.name] as? JsonValue.Obj ?: continue
                    val target = SurfaceTarget(
                        plusDeg = (t.map["plus"] as? JsonValue.Num)?.value?.toFloat(),
                        minusDeg = (t.map["minus"] as? JsonValue.Num)?.value?.toFloat(),
                    )
                    if (!target.isEmpty) targets[surface] = target
                }
            }
            // spanMm is truncated toward zero by toInt, so 1200.7 reads back as 1200.
            out += UserPlane(
                id = id,
                name = name,
                spanMm = (obj.map["spanMm"] as? JsonValue.Num)?.value?.toInt(),
                cg = (obj.map["cg"] as? JsonValue.Str)?.value,
                targets = targets,
                createdAt = (obj.map["createdAt"] as? JsonValue.Num)?.value?.toLong() ?: 0L,
                layout = ServoLayout.decode((obj.map["layout"] as? JsonValue.Str)?.value),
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
        return sb.append('"').toString()
    }

    /**
     * Widening to Double can print extra digits, e.g. 0.1f is written as 0.10000000149011612,
     * which fromJson's toFloat turns back into 0.1f.
     */
    private fun numOrNull(v: Float?): String = v?.toDouble()?.toString() ?: "null"

    // --- minimal JSON parser ------------------------------------------------

    private sealed class JsonValue {
        object Null : JsonValue()
        class Bool(val value: Boolean) : JsonValue()
        class Num(val value: Double) : JsonValue()
        class Str(val value: String) : JsonValue()
        class Arr(val list: List<JsonValue>) : JsonValue()
        class Obj(val map: Map<String, JsonValue>) : JsonValue()
    }

    /** Parses one JSON document; returns null on any malformed input. */
    private class JsonParser(private val text: String) {
        /**
         * Shared cursor: each parse method starts at pos and leaves it just past what it consumed.
         */
        private var pos = 0

        /**
         * The error calls below throw IllegalStateException, which lands here; any text left after
         * the value also gives null.
         */
        fun parse(): JsonValue? = try {
            skipWs()
            val value = parseValue()
            skipWs()
            if (pos == text.length) value else null
        } catch (e: Exception) {
            null
        }

        private fun skipWs() {
            while (pos < text.length && text[pos].isWhitespace()) pos++
        }

        private fun parseValue(): JsonValue {
            skipWs()
            if (pos >= text.length) error("unexpected end of JSON")
            // Any other first character is treated as a number, so an unexpected character ends in
            // the "expected number" error.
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
            // Callers reach this only when the current character is '{'.
            pos++ // {
            val map = linkedMapOf<String, JsonValue>()
            skipWs()
            if (pos < text.length && text[pos] == '}') { pos++; return JsonValue.Obj(map) }
            while (true) {
                skipWs()
                // Keys must be quoted strings; a bare word fails in parseString.
                val key = parseString()
                skipWs()
                if (pos >= text.length || text[pos] != ':') error("expected ':'")
                pos++
                map[key] = parseValue()
                skipWs()
                if (pos >= text.length) error("unterminated object")
                when (text[pos]) {
                    ',' -> pos++
                    '}' -> { pos++; return JsonValue.Obj(map) }
                    else -> error("expected ',' or '}'")
                }
            }
        }

        private fun parseArr(): JsonValue.Arr {
            pos++ // [
            val list = mutableListOf<JsonValue>()
            skipWs()
            // A trailing comma, as in "[1,]", sends ']' to parseNumber and fails.
            if (pos < text.length && text[pos] == ']') { pos++; return JsonValue.Arr(list) }
            while (true) {
                list += parseValue()
                skipWs()
                if (pos >= text.length) error("unterminated array")
                when (text[pos]) {
                    ',' -> pos++
                    ']' -> { pos++; return JsonValue.Arr(list) }
                    else -> error("expected ',' or ']'")
                }
            }
        }

        private fun parseString(): String {
            if (pos >= text.length || text[pos] != '"') error("expected string")
            pos++
            val sb = StringBuilder()
            while (pos < text.length) {
                // Post-increment leaves pos past the closing quote when the loop returns.
                val c = text[pos++]
                when (c) {
                    '"' -> return sb.toString()
                    '\\' -> {
                        if (pos >= text.length) error("unterminated escape")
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
                                if (pos + 4 > text.length) error("bad unicode escape")
                                sb.append((text.substring(pos, pos + 4).toIntOrNull(16) ?: error("bad unicode escape")).toChar())
                                pos += 4
                            }
                            else -> error("bad escape")
                        }
                    }
                    else -> sb.append(c)
                }
            }
            // Reached only when the text ends before a closing quote.
            error("unterminated string")
        }

        private fun parseNumber(): JsonValue.Num {
            val start = pos
            while (pos < text.length &&
                (text[pos] == '-' || text[pos] == '+' || text[pos] in '0'..'9' ||
                    text[pos] == '.' || text[pos] == 'e' || text[pos] == 'E')
            ) pos++
            if (pos == start) error("expected number")
            return JsonValue.Num(text.substring(start, pos).toDoubleOrNull() ?: error("bad number"))
        }

        private fun expect(word: String) {
            // "tru" fails here; "trueX" passes here, and the following X is rejected by the
            // caller's separator or end check.
            if (!text.startsWith(word, pos)) error("expected $word")
            pos += word.length
        }
    }
}
