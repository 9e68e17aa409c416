/*
 * Turns a template's servo list into per-servo channel choices and export placements. servosFor
 * builds the ServoSlot list and withSegments can extend it with extra segments. resolve then
 * settles one channel per servo from a stored map, which decode reads back from the text encode
 * writes. duplicateKeys, isDefault and summaryLine check or describe a channel map, and plan
 * converts it into 0-based Placements. importFromFile builds a channel map from a file's servo
 * list instead, and the ServoSlot key is the link between all of these steps.
 */
package com.bratevel.rjb6angle

import kotlin.comparisons.compareBy

/**
 * Pure logic for assigning servos to output channels — the channel picker.
 *
 * By default servo N drives channel N. This object turns "here is the servo list and here
 * is what the user assigned" into a channel-by-channel plan the exporter can write, and
 * into the checks the picker screen needs.
 */
object ChannelAssignment {

    /** The range of output channels a servo can be assigned to. */
    const val MIN_CHANNEL = 1
    /**
     * MIN_CHANNEL..MAX_CHANNEL is the inclusive range that resolve, withSegments and decode check
     * channels against.
     */
    const val MAX_CHANNEL = 16

    /** The segment number of a surface's base servo. */
    const val SEGMENT_DEFAULT = 1

    /** The function slot that drives the spoilers. Ailerons occupy slots 0 and 1, flaps 6
     *  and 7, so slot 5 is free. */
    const val SPOILER_FUNCTION_SLOT = 5

    /**
     * One servo the assignment needs a channel for.
     *
     * [key] is self-describing: the surface name with its side and, for an extra segment,
     * its number ("elevator", "ailerons-left-2"); V-Tail panels and spoilers use synthetic
     * keys ("vtail-left", "spoiler-right").
     *
     * @param functionSlot the 0-based preset slot this servo occupies.
     * @param defaultChannel the channel used when nothing else is assigned.
     * @param templateServoIndex the servo's index in the template, or -1 for an added servo.
     * @param writeName the name written for the servo on export.
     * @param segment the segment number on this surface, 1 for the base segment.
     */
    data class ServoSlot(
        val key: String,
        val label: String,
        val surface: ModelSurface?,
        val side: PairEqualize.Side?,
        val functionSlot: Int,
        val defaultChannel: Int,
        val templateServoIndex: Int,
        val writeName: String,
        val segment: Int = SEGMENT_DEFAULT,
    )

    /** A physical segment, tracked independently of any channel a servo is put on. */
    data class SegmentId(val surface: ModelSurface, val side: PairEqualize.Side?, val segment: Int)

    /** One placement: which function slot and output index a servo is written to.
     *  [segmentKey] is empty for a template servo's base segment. */
    data class Placement(
        val templateServoIndex: Int,
        val functionSlot: Int,
        val outputIndex: Int,
        val writeName: String,
        val segmentKey: String = "",
    )

    /** Orders segments by surface, then side (no side first), then segment number. */
    val SEGMENT_ORDER: Comparator<SegmentId> =
        compareBy({ it.surface.ordinal }, { it.side?.ordinal ?: -1 }, { it.segment })

    /** Reads which physical segment a servo name refers to, or null if the name names no
     *  surface. Understands both surface labels and short forms such as "LA2". */
    fun segmentOf(name: String): SegmentId? {
        // Surrounding whitespace is removed first, so the end-anchored patterns below see the real
        // last character.
        val n = name.trim()
        // A recognised surface label wins. Its side comes from PairEqualize.sideForLabel, falling
        // back to a standalone l/r letter.
        surfaceForLabel(n)?.let { surface ->
            val side = PairEqualize.sideForLabel(n) ?: servoSide(n)
            // A trailing number, optionally followed by "+", is the segment number.
            val trailingNumber = Regex("(\\d+)\\s*\\+?\\s*\$")
            val fromEnd = trailingNumber.find(n)?.groupValues?.get(1)?.toIntOrNull()
            // A leading "N:" preamble that merely repeats the trailing number, with no other
            // digits in the name, is not a segment number.
            val prefixed = if (':' in n) n.substringBefore(':').trim().toIntOrNull() else null
            val folded = prefixed != null && fromEnd == prefixed &&
                !n.removePrefix(n.substringBefore(':') + ":").replace(trailingNumber, "").any { it.isDigit() }
            // With no trailing number the servo is the base segment, so "Elevator" gives segment 1
            // and "Flap L 3" gives segment 3.
            val segment = if (folded || fromEnd == null) SEGMENT_DEFAULT else fromEnd
            return SegmentId(surface, side, segment)
        }
        // The short form is a side letter, a surface letter, optional digits and an optional "+",
        // matched case-insensitively. "LA2" gives left ailerons segment 2, "rf" gives right flaps
        // segment 1, and anything else gives null.
        val spoiler = Regex("^([lr])\\s*([afer])\\s*(\\d+)?\\s*\\+?$", RegexOption.IGNORE_CASE).find(n) ?: return null
        val side = if (spoiler.groupValues[1].equals("l", true)) PairEqualize.Side.LEFT else PairEqualize.Side.RIGHT
        val surface = when (spoiler.groupValues[2].lowercase()) {
            "a" -> ModelSurface.AILERONS; "r" -> ModelSurface.RUDDER
            "e" -> ModelSurface.ELEVATOR; "f" -> ModelSurface.FLAPS
            else -> return null
        }
        // A missing digit group yields an empty string, which toIntOrNull turns into null, so the
        // segment falls back to 1.
        return SegmentId(surface, side, spoiler.groupValues[3].toIntOrNull() ?: SEGMENT_DEFAULT)
    }

    /**
     * Produces the same key shape keyFor gives base servos, with "-N" added only when the segment
     * is above 1. (AILERONS, LEFT, 2) becomes "ailerons-left-2", while (ELEVATOR, null, 1) becomes
     * "elevator", matching the base servo's key. withSegments relies on this to spot segments that
     * are already present.
     */
    fun segmentKey(id: SegmentId): String {
        val side = when (id.side) {
            PairEqualize.Side.LEFT -> "-left"; PairEqualize.Side.RIGHT -> "-right"; null -> ""
        }
        return id.surface.name.lowercase() + side + if (id.segment == SEGMENT_DEFAULT) "" else "-${id.segment}"
    }

    /** The preset slot a known servo occupies, or null if the name names no surface.
     *
     *  Ailerons use slots 0/1 and flaps 6/7 by side; elevator is slot 2, rudder slot 3. */
    fun functionSlotForServoName(name: String): Int? {
        // A name whose surface is not recognised gives null, and servosFor then skips that
        // template position as a surface servo.
        val surface = CockpitSxExport.surfaceForServoName(name) ?: return null
        val side = servoSide(name)
        return when (surface) {
            // A side-less aileron or flap name falls to the left slot, 0 or 6.
            ModelSurface.AILERONS -> when (side) { PairEqualize.Side.RIGHT -> 1; else -> 0 }
            ModelSurface.FLAPS -> when (side) { PairEqualize.Side.RIGHT -> 7; else -> 6 }
            ModelSurface.ELEVATOR -> 2
            ModelSurface.RUDDER -> 3
        }
    }

    /** Reads a servo name for left/right: a standalone "l" or "r" not joined to other
     *  letters. */
    fun servoSide(name: String): PairEqualize.Side? {
        val lower = name.lowercase()
        return when {
            // The lookarounds reject neighbouring letters but allow digits and punctuation, so
            // "Flap-R" and "Aileron L2" qualify while the l in "Aileron" does not. Left is tested
            // first, so a name with both letters reads as left.
            lower.contains(Regex("(?<![a-z])l(?![a-z])")) -> PairEqualize.Side.LEFT
            lower.contains(Regex("(?<![a-z])r(?![a-z])")) -> PairEqualize.Side.RIGHT
            else -> null
        }
    }

    private fun keyFor(surface: ModelSurface?, side: PairEqualize.Side?, synthetic: String?): String {
        // When no synthetic base is given, surface must be non-null, otherwise !! throws.
        val base = synthetic ?: surface!!.name.lowercase()   // synthetic keys are taken as-is
        return when (side) {
            PairEqualize.Side.LEFT -> "$base-left"
            PairEqualize.Side.RIGHT -> "$base-right"
            null -> base
        }
    }

    /** Every servo the assignment needs a channel for, in template order. */
    fun servosFor(
        template: List<Pair<String, Int>>,
        vTail: Boolean,
        spoilers: Boolean,
        extraSegments: List<SegmentId> = emptyList(),
    ): List<ServoSlot> {
        val slots = mutableListOf<ServoSlot>()
        // Collects every template position taken by a surface servo, so the remaining positions
        // can be handed to added servos.
        val unsetIndices = mutableSetOf<Int>()
        // Template servos that drive a known surface keep their position as default channel.
        template.forEachIndexed { templateIndex, (templateName, _) ->
            val slot = functionSlotForServoName(templateName) ?: return@forEachIndexed
            val surface = CockpitSxExport.surfaceForServoName(templateName)
            val side = servoSide(templateName)
            unsetIndices.add(templateIndex)
            if (vTail) {
                // On a V-Tail the elevator and rudder servos become the left and right panels.
                val vSide = when (surface) {
                    ModelSurface.ELEVATOR -> PairEqualize.Side.LEFT
                    ModelSurface.RUDDER -> PairEqualize.Side.RIGHT
                    else -> null
                }
                if (vSide != null) {
                    // The default channel is the 1-based template position, so a rudder at index 3
                    // becomes "V-Tail R" on channel 4.
                    slots.add(ServoSlot(keyFor(surface, vSide, "vtail"),
                        if (vSide == PairEqualize.Side.LEFT) "V-Tail L" else "V-Tail R", surface, vSide, slot, templateIndex + 1, templateIndex, if (vSide == PairEqualize.Side.LEFT) "V-Tail L+" else "V-Tail R+"))
                    return@forEachIndexed
                }
            }
            // The label drops the preamble and a trailing "+", while the written name keeps the
            // "+": "0:TT-R+" gives label "TT-R" and write name "TT-R+".
            slots.add(ServoSlot(keyFor(surface, side, null), displayName(templateName), surface, side, slot, templateIndex + 1, templateIndex, nameStem(templateName)))
        }
        // Template positions that drive no surface supply the channels for added servos:
        // blank ones first, then named ones.
        val surplusSpots = template.indices.filter { it !in unsetIndices && template[it].first.isBlank() } +
            template.indices.filter { it !in unsetIndices && template[it].first.isNotBlank() }
        var nextSurplus = 0
        fun addSynthetic(label: String, surface: ModelSurface?, side: PairEqualize.Side?, functionSlot: Int, keyFor: String?, segment: Int, key: String? = null) {
            // Once surplus spots run out, an added servo is silently left out of the list.
            surplusSpots.getOrNull(nextSurplus++)?.let {
                // The parameter called keyFor shadows the method, which is why the method is
                // reached through this. The template index -1 marks a servo with no template
                // entry.
                slots.add(ServoSlot(key ?: this.keyFor(surface, side, keyFor), label, surface, side, functionSlot, it + 1, -1, "$label+", segment))
            }
        }
        // Spoilers are added before extra segments, so they claim the first surplus spots.
        if (spoilers) {
            addSynthetic("Spoiler L", null, PairEqualize.Side.LEFT, SPOILER_FUNCTION_SLOT, "spoiler", SEGMENT_DEFAULT)
            addSynthetic("Spoiler R", null, PairEqualize.Side.RIGHT, SPOILER_FUNCTION_SLOT, "spoiler", SEGMENT_DEFAULT)
        }
        // Only segments above 1 count, and duplicates are dropped. Sorting by SEGMENT_ORDER makes
        // spot assignment independent of input order. A segment whose surface and side have no
        // base servo gets nothing.
        extraSegments.filter { it.segment > SEGMENT_DEFAULT }.distinct().sortedWith(SEGMENT_ORDER).forEach { s ->
            slots.firstOrNull { it.surface == s.surface && it.side == s.side && it.segment == SEGMENT_DEFAULT }?.let { base ->
                addSynthetic("${base.label} ${s.segment}", s.surface, s.side, base.functionSlot, null, s.segment, segmentKey(s))
            }
        }
        return slots
    }

    /**
     * Adds a servo for every extra segment not yet in [base], following the base segment
     * of its surface and side. Each one gets the lowest channel that no servo uses by
     * default; once none is left, [MAX_CHANNEL].
     */
    fun withSegments(base: List<ServoSlot>, segments: Collection<SegmentId>): List<ServoSlot> {
        // Keys already in base mark segments that need no new servo. This works because segmentKey
        // matches the keys servosFor gives extra segments.
        val keys = base.map { it.key }.toSet()
        val missing = segments.filter { it.segment > SEGMENT_DEFAULT }.distinct().sortedWith(SEGMENT_ORDER)
            .filter { segmentKey(it) !in keys }
        if (missing.isEmpty()) return base
        val out = ArrayList(base)
        val defaults = base.map { it.defaultChannel }.toSet()
        // The first channel is the lowest that no base servo defaults to. Defaults {1,2,3,5} start
        // at 4, and a full 1..16 starts at MAX_CHANNEL.
        var next = (MIN_CHANNEL..MAX_CHANNEL).firstOrNull { it !in defaults } ?: MAX_CHANNEL
        for (s in missing) {
            // A segment without a base servo for its surface and side is skipped and uses no
            // channel.
            val first = base.firstOrNull { it.surface == s.surface && it.side == s.side && it.segment == SEGMENT_DEFAULT } ?: continue
            out.add(ServoSlot(segmentKey(s), "${first.label} ${s.segment}", s.surface, s.side, first.functionSlot,
                next, -1, "${first.label} ${s.segment}+", s.segment))
            // The search continues upward from the previous pick and also avoids channels just
            // given out. When it runs past MAX_CHANNEL, every later segment also receives 16.
            next = ((next + 1)..MAX_CHANNEL).firstOrNull { channel ->
                channel !in defaults && out.none { it.defaultChannel == channel }
            } ?: MAX_CHANNEL
        }
        return out
    }

    /** The display stem shared by a base segment and every extension on its surface. */
    private fun displayName(name: String): String {
        // nameStem removes the "N:" preamble, and then the trailing "+" is dropped.
        val stem = nameStem(name)
        return stem.removeSuffix("+")
    }

    /** A file name without its preamble number ("0:TT-R" → "TT-R"). */
    private fun nameStem(name: String): String = name.replace(Regex("^\\s*\\d+\\s*:\\s*"), "")

    /**
     * Fills in a channel for every servo: the stored assignment where it is still valid,
     * otherwise the natural default, and never the same channel twice.
     *
     * A bad stored value — already taken by another servo, or out of range — falls back to
     * the default; and if even that is taken, the lowest free channel is used.
     */
    fun resolve(servos: List<ServoSlot>, stored: Map<String, Int>): Map<String, Int> {
        // Servos are settled in list order, so an earlier servo wins any conflict. With stored a=3
        // and b=3 where b defaults to 2, a gets 3 and b gets 2.
        val taken = mutableSetOf<Int>()
        val result = mutableMapOf<String, Int>()
        for (servo in servos) {
            val wanted = stored[servo.key]
            val channel = when {
                // A stored value is used only if it lies in 1..16 and no earlier servo holds it. A
                // missing key falls through to the default.
                wanted != null && wanted in MIN_CHANNEL..MAX_CHANNEL && wanted !in taken -> wanted
                servo.defaultChannel !in taken -> servo.defaultChannel
                else -> (MIN_CHANNEL..MAX_CHANNEL).firstOrNull { it !in taken } ?: servo.defaultChannel
            }
            // Never hand out a channel twice while one is free. Once all 16 are taken, a servo keeps
            // its default, and duplicateKeys marks it.
            val settled = if (channel !in taken) channel else (MIN_CHANNEL..MAX_CHANNEL).firstOrNull { it !in taken } ?: channel
            taken.add(settled)
            result[servo.key] = settled
        }
        return result
    }

    /** Keys of every servo that shares its channel with another servo. */
    fun duplicateKeys(servos: List<ServoSlot>, channels: Map<String, Int>): Set<String> {
        // Each channel maps to the first servo key seen on it.
        val owners = HashMap<Int, String>()
        val duplicates = mutableSetOf<String>()
        for (servo in servos) {
            val channel = channels[servo.key] ?: continue
            // putIfAbsent returns the earlier owner, so both the owner and the newcomer are
            // marked. Three servos on channel 4 mark all three. Servos absent from channels are
            // ignored.
            val previous = owners.putIfAbsent(channel, servo.key)
            if (previous != null) {
                duplicates.add(previous)
                duplicates.add(servo.key)
            }
        }
        return duplicates
    }

    /** Where each servo is written: its assigned channel, or its default, as a 0-based index. */
    fun plan(servos: List<ServoSlot>, channels: Map<String, Int>): List<Placement> =
        servos.map {
            // A channel missing from the map falls back to the default, then is made 0-based. Only
            // a template servo's base segment gets an empty segmentKey. Added servos and extra
            // segments carry their full key.
            Placement(it.templateServoIndex, it.functionSlot, (channels[it.key] ?: it.defaultChannel) - 1, it.writeName,
                if (it.segment <= SEGMENT_DEFAULT && it.templateServoIndex != -1) "" else it.key)
        }

    /**
     * @property matched servos that were found in the file.
     * @property unmatched servos the file had no entry for.
     */
    data class ImportResult(
        val assignment: Map<String, Int>,
        val matched: List<ServoSlot>,
        val unmatched: List<ServoSlot>,
    )

    /**
     * Adopts the channels a file gives its servos. Each servo is matched to an unused file
     * entry with the same function slot, preferring one whose name agrees.
     */
    fun importFromFile(servos: List<ServoSlot>, fileServos: List<Pair<String, Int>>): ImportResult {
        /**
         * taken holds indices of file entries, not channels. The file position itself is the
         * channel, so entry 4 becomes channel 5.
         */
        val taken = mutableSetOf<Int>()
        val result = mutableMapOf<String, Int>()
        val matched = mutableListOf<ServoSlot>()
        val unmatched = mutableListOf<ServoSlot>()
        for (servo in servos) {
            // A file pair's second value is compared with the servo's preset slot. Only entries
            // not claimed by an earlier servo stay in the running.
            val candidates = fileServos.indices.filter { it !in taken && fileServos[it].second == servo.functionSlot }
            // Prefer a candidate whose name agrees.
            val channel = candidates.firstOrNull { nameAgrees(servo, fileServos[it].first) }
                // With no name to go on, a lone candidate is still taken.
                ?: candidates.singleOrNull()
            if (channel == null) { unmatched.add(servo); continue }
            taken.add(channel)
            result[servo.key] = channel + 1
            matched.add(servo)
        }
        return ImportResult(result, matched, unmatched)
    }

    /** Whether a file's servo is plausibly the same one as [servo]. */
    private fun nameAgrees(servo: ServoSlot, fileName: String): Boolean {
        // Lower-casing lets "V-Tail" and "SPOILER" match the checks below.
        val name = fileName.lowercase()
        // V-Tail panels and spoilers are matched by name and, where both have one, by side.
        if (servo.key.startsWith("vtail")) {
            if (!name.contains("v-tail") && !name.contains("vtail")) return false
            return servoSide(fileName).let { servo.side == null || it == null || it == servo.side }
        }
        val surface = servo.surface ?: return name.contains("spoiler") &&
            servoSide(fileName).let { servo.side == null || it == null || it == servo.side }
        // The file's surface: from its servo name, else its label, else its short form.
        val fileSeg = segmentOf(fileName)
        // segmentOf is needed for short forms such as "LA2", which neither other lookup is shown
        // to read.
        val fileSurface = CockpitSxExport.surfaceForServoName(fileName) ?: surfaceForLabel(fileName) ?: fileSeg?.surface
        if (fileSurface != surface) return false
        // A file name naming a different segment, such as "Aileron L 2" against a base servo, is
        // rejected.
        if (fileSeg != null && fileSeg.segment != servo.segment) return false
        // An l/r letter in the name takes precedence over the side read from the short form.
        val fileSide = servoSide(fileName) ?: fileSeg?.side
        if (fileSide != null && fileSide != servo.side) return false
        return servo.side != null || fileSide == null
    }

    /** True when every servo drives its default channel. */
    fun isDefault(servos: List<ServoSlot>, channels: Map<String, Int>): Boolean =
        servos.all { channels[it.key] == it.defaultChannel }

    /** A one-line record of where everything went. */
    fun summaryLine(servos: List<ServoSlot>, channels: Map<String, Int>): String =
        servos.joinToString(", ") { "${it.label} → ${channels[it.key] ?: it.defaultChannel}" }

    // ── persistence ──────────────────────────────────────────────────────
    //
    // The assignment is stored as "key=channel" pairs separated by ';'. The keys are the
    // generic servo keys rather than labels.

    fun encode(assignment: Map<String, Int>): String =
        assignment.entries.joinToString(";") { "${it.key}=${it.value}" }

    /**
     * Null or blank text gives an empty map.
     */
    fun decode(text: String?): Map<String, Int> {
        if (text.isNullOrBlank()) return emptyMap()
        val out = mutableMapOf<String, Int>()
        for (entry in text.split(";")) {
            val i = entry.indexOf('=')
            // An entry without "=" or starting with it is skipped.
            if (i <= 0) continue
            val key = entry.substring(0, i).trim()
            val channel = entry.substring(i + 1).trim().toIntOrNull() ?: continue
            // Keys that are blank after trimming and channels outside 1..16 are dropped, and a
            // repeated key keeps its last value. "elevator=3;x=40;=2" decodes to {elevator=3}.
            if (key.isNotEmpty() && channel in MIN_CHANNEL..MAX_CHANNEL) out[key] = channel
        }
        return out
    }
}
