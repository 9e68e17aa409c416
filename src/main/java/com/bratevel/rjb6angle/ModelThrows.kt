/*
 * Holds one model's factory throw table together with its surface chords, tail variants, flags and
 * free-text notes, and derives values for display and scaling from them. For each surface and side
 * a reference row is picked (Normal first, otherwise the largest published throw), and its
 * millimetre throw is turned into degrees with that surface's chord via throwDegrees. Those
 * degrees are divided by measured values to give factory-to-measured scales and a label naming the
 * rows used. Capability and power checks look at published rows or the explicit field first, then
 * fall back to keyword matches in the notes. Choosing a tail returns a copy whose elevator and
 * rudder lookups switch to that tail's rows.
 */
package com.bratevel.rjb6angle

import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.roundToInt

/**
 * Factory control-surface throws for a single model.
 */
data class ModelThrows(
    val id: String,
    val name: String,
    val brand: String,
    val spanMm: Int,
    val areaDm2: Double,
    val cg: String,
    /** Control-surface chords (mm), used to turn throws in mm into degrees. */
    val chordElevatorMm: Float,
    val chordRudderMm: Float,
    val chordAileronMm: Float,
    val chordFlapMm: Float,
    val source: String,
    val notes: String,
    val verifyNote: String? = null,
    val isTopPick: Boolean = false,
    val isFavorite: Boolean = false,
    /** Resource NAME (not id) of the reference photo. */
    val photoResName: String? = null,
    /** "Where to buy" link. Null = no purchase link. */
    val shopUrl: String? = null,
    val manufacturerUrl: String? = null,
    /** Tail is a V-tail/ruddervator; used when no [tailVariants] are published. */
    val tailV: Boolean = false,
    /** Tail variants this model ships with. Empty = single tail, [tailV] applies. */
    val tailVariants: Set<TailVariant> = emptySet(),
    /** Per-variant rows, used for elevator and rudder once a tail is chosen. */
    val variantRows: Map<TailVariant, List<ModeThrows>> = emptyMap(),
    /** Which tail the elevator and rudder rows describe. */
    val tailChoice: TailVariant? = null,
    val wingServoReversed: Boolean = false,
    /** Explicit power class. null = detect from name, brand and notes (see [txPower]). */
    val power: TxPower? = null,
    /** Per-control-mode factory throws. */
    val rows: List<ModeThrows>,
    /** Where each chord comes from. */
    val chordElevatorProvenance: ChordProvenance = ChordProvenance.ESTIMATED,
    val chordRudderProvenance: ChordProvenance = ChordProvenance.ESTIMATED,
    val chordAileronProvenance: ChordProvenance = ChordProvenance.ESTIMATED,
    val chordFlapProvenance: ChordProvenance = ChordProvenance.ESTIMATED,
    /** Per-side crow angle, degrees. */
    val crowDegPerSide: Float? = null,
    /** The published crow values verbatim. */
    val crowProvenance: String? = null,
) {

    /** Chord for a surface kind. */
    fun chordFor(surface: ModelSurface): Float = when (surface) {
        ModelSurface.AILERONS -> chordAileronMm
        ModelSurface.ELEVATOR -> chordElevatorMm
        ModelSurface.RUDDER -> chordRudderMm
        ModelSurface.FLAPS -> chordFlapMm
    }

    /** Raw mode throw for a surface kind. */
    fun throwFor(row: ModeThrows, surface: ModelSurface): Throw? = when (surface) {
        ModelSurface.AILERONS -> row.ailerons
        ModelSurface.ELEVATOR -> row.elevator
        ModelSurface.RUDDER -> row.rudder
        ModelSurface.FLAPS -> row.flaps
    }

    /** Per-side factory degrees for [surface], taken from the reference rows.
     * null = no published throw on that side. */
    fun factoryDegrees(surface: ModelSurface): Pair<Float?, Float?> {
        // The up and down sides are resolved independently, so they may come from different rows;
        // a missing row, a missing throw object or a missing side each give null for that side.
        val chord = chordFor(surface)
        fun deg(mm: Float?): Float? = mm?.let { throwDegrees(it, chord) }
        val up = referenceRow(surface, up = true)?.let { deg(throwFor(it, surface)?.upMm) }
        val down = referenceRow(surface, up = false)?.let { deg(throwFor(it, surface)?.downMm) }
        return up to down
    }

    /** Per-side factory-to-measured scales: the factory side is the reference
     * row's degrees; a missing or zero measured side yields a null scale.
     * The label reads "name — surface (mode)". */
    fun factoryScales(
        surface: ModelSurface,
        measuredPlus: Float?,
        measuredMinus: Float?,
    ): Triple<Float?, Float?, String?> {
        val refUp = referenceRow(surface, up = true)
        val refDown = referenceRow(surface, up = false)
        // Returning early here also lets the label's last branch assume refDown is non-null.
        if (refUp == null && refDown == null) return Triple(null, null, null)
        val chord = chordFor(surface)
        fun deg(mm: Float?): Float? = mm?.let { throwDegrees(it, chord) }
        val factoryUp = refUp?.let { deg(throwFor(it, surface)?.upMm) }
        val factoryDown = refDown?.let { deg(throwFor(it, surface)?.downMm) }
        // The factory side keeps its sign but the measured side's sign is dropped, e.g. factory
        // 12° against measured -8 gives 12 / 8 = 1.5; a zero measured value gives null instead of
        // dividing by zero.
        val scaleUp = if (factoryUp != null && measuredPlus != null && measuredPlus != 0f)
            factoryUp / abs(measuredPlus) else null
        val scaleDown = if (factoryDown != null && measuredMinus != null && measuredMinus != 0f)
            factoryDown / abs(measuredMinus) else null
        // Rows are compared by mode name: when both sides share a mode the label shows it once,
        // when they differ it shows both, and when only one side has a row it is marked "up only"
        // or "down only".
        val located = when {
            refUp != null && refDown != null && refUp.mode == refDown.mode ->
                "$name — ${surface.label} (${refUp.mode})"
            refUp != null && refDown != null ->
                "$name — ${surface.label} (up: ${refUp.mode}, down: ${refDown.mode})"
            refUp != null -> "$name — ${surface.label} (${refUp.mode}, up only)"
            else -> "$name — ${surface.label} (${refDown!!.mode}, down only)"
        }
        return Triple(scaleUp, scaleDown, located)
    }

    /** Rows for a surface: elevator and rudder use the chosen tail's rows when
     * they are published, everything else uses [rows]. */
    private fun rowsFor(surface: ModelSurface): List<ModeThrows> =
        if (surface == ModelSurface.ELEVATOR || surface == ModelSurface.RUDDER)
            /**
             * Falls back to rows when no tail is chosen or the chosen tail has no entry; an entry
             * that is an empty list is used as it is, because the elvis operator only catches
             * null.
             */
            tailChoice?.let { variantRows[it] } ?: rows
        else rows

    /** Normal row preferred, otherwise the row with the largest published
     * throw on that side. Returns null when no row publishes this side. */
    private fun referenceRow(surface: ModelSurface, up: Boolean): ModeThrows? {
        val pool = rowsFor(surface)
        // "Normal" matches case-insensitively but only if it publishes this side; otherwise the
        // largest signed millimetre value among rows that do wins, and on a tie the earlier row is
        // kept. For example, flaps down of 4 in a Thermal row and 30 in a Landing row, with none
        // in Normal, picks Landing.
        return pool.firstOrNull { it.mode.equals("Normal", true) && sideMm(surface, up, it) != null }
            ?: pool
                .filter { sideMm(surface, up, it) != null }
                .maxByOrNull { sideMm(surface, up, it)!! }
    }

    /** Note shown when a flap scale comes from a row other than Normal.
     * Null = no scale from a non-Normal row. */
    fun flapFallbackNote(scalePlus: Float?, scaleMinus: Float?): String? {
        // The reference rows are looked up again here, and a side counts only when its scale was
        // non-null and its row is not Normal.
        val up = referenceRow(ModelSurface.FLAPS, up = true).takeIf { scalePlus != null && it.isFallbackRow() }
        val down = referenceRow(ModelSurface.FLAPS, up = false).takeIf { scaleMinus != null && it.isFallbackRow() }
        if (up == null && down == null) return null
        return when {
            // Identity comparison: both sides drew on the very same row object, so one mode name
            // is enough.
            up != null && down != null && up === down ->
                "Flaps scaled from the ${up.mode} row (no Normal-row flap throw)"
            up != null && down != null ->
                "Flaps scaled from the ${up.mode} row (up) and the ${down.mode} row (down) (no Normal-row flap throw)"
            up != null -> "Flaps scaled from the ${up.mode} row (up) (no Normal-row flap throw)"
            else -> "Flaps scaled from the ${down!!.mode} row (down) (no Normal-row flap throw)"
        }
    }

    /**
     * A missing row is never treated as a fallback row.
     */
    private fun ModeThrows?.isFallbackRow(): Boolean =
        this != null && !mode.equals("Normal", ignoreCase = true)

    /**
     * Null when the row has no throw for this surface or the throw lacks the requested side.
     */
    private fun sideMm(surface: ModelSurface, up: Boolean, row: ModeThrows): Float? {
        val t = throwFor(row, surface) ?: return null
        return if (up) t.upMm else t.downMm
    }

    // Surface capabilities: a published throw decides, otherwise the notes do.

    fun hasAilerons(): Boolean =
        rows.any { it.ailerons != null } ||
            (!notes.contains("no ailerons", ignoreCase = true) &&
                (Regex("\\bailerons?\\b", RegexOption.IGNORE_CASE).containsMatchIn(notes) ||
                    notes.contains("AFRE") || notes.contains("REFA")))

    /**
     * A published flap throw decides regardless of the notes; otherwise any listed negation phrase
     * rules flaps out before the keyword test. The word match is case-insensitive, but "AFRE",
     * "REFA" and "REF controls" must match case exactly.
     */
    fun hasFlaps(): Boolean =
        rows.any { it.flaps != null } ||
            (!notes.contains("no ailerons/flaps", ignoreCase = true) &&
                !notes.contains("no ailerons or flaps", ignoreCase = true) &&
                !notes.contains("no separate flaps", ignoreCase = true) &&
                !notes.contains("no flaps", ignoreCase = true) &&
                (Regex("\\bflaps?\\b", RegexOption.IGNORE_CASE).containsMatchIn(notes) ||
                    notes.contains("AFRE") || notes.contains("REFA") ||
                    notes.contains("REF controls")))

    /**
     * "no rudder" itself contains "rudder", so the negation has to be checked before the keyword.
     */
    fun hasRudder(): Boolean =
        rows.any { it.rudder != null } ||
            (!notes.contains("no rudder", ignoreCase = true) &&
                notes.contains("rudder", ignoreCase = true))

    /**
     * Only the notes decide; "RES controls" is matched case-sensitively, "spoiler" is not.
     */
    fun hasSpoiler(): Boolean =
        notes.contains("spoiler", ignoreCase = true) || notes.contains("RES controls")

    /**
     * Notes alone decide; rows are not consulted.
     */
    fun hasFlaperons(): Boolean = notes.contains("flaperon", ignoreCase = true)

    /** True when the model ships with more than one tail. */
    fun isDualTail(): Boolean = tailVariants.size > 1

    /**
     * The data-class copy leaves this instance unchanged, so callers must keep the returned object
     * for elevator and rudder lookups to use variantRows.
     */
    fun withTailChoice(choice: TailVariant): ModelThrows = copy(tailChoice = choice)

    /** With published tail variants the chosen tail decides (no choice yet =
     * [tailV]); otherwise [tailV] or the notes. */
    fun isVTail(): Boolean =
        if (tailVariants.isNotEmpty()) {
            // M is treated the same as V; only STANDARD counts as a conventional tail.
            when (tailChoice) {
                TailVariant.V, TailVariant.M -> true
                TailVariant.STANDARD -> false
                null -> tailV
            }
        } else {
            // Without published variants, the notes can still mark the tail as V, ruddervator or
            // A-tail, case-insensitively.
            tailV || notes.contains("V-tail", ignoreCase = true) ||
                notes.contains("ruddervator", ignoreCase = true) ||
                notes.contains("A-tail", ignoreCase = true)
        }

    /**
     * Notes alone decide, matched case-insensitively.
     */
    fun isElevon(): Boolean = notes.contains("Elevon", ignoreCase = true)

    /** Explicit [power], otherwise guessed from name, brand and notes.
     * null = undecided. */
    fun txPower(): TxPower? {
        // Rules are tried in order and the first match wins, so a name containing "F5J" is
        // ELECTRIC even when the brand rule below would say PURE_GLIDER.
        power?.let { return it }
        if (name.contains("Electric", ignoreCase = true) || name.contains("Elektro", ignoreCase = true)) {
            return TxPower.ELECTRIC
        }
        if (name.contains("F5J", ignoreCase = true) || name.contains("F5K", ignoreCase = true)) {
            return TxPower.ELECTRIC
        }
        if (notes.contains("pusher prop", ignoreCase = true)) return TxPower.ELECTRIC
        // Brand and id comparisons are exact and case-sensitive; the "fiesta" id skips this rule
        // and falls through to the later checks.
        if (brand == "Multiplex" && id != "fiesta") return TxPower.ELECTRIC
        if (brand == "Robbe") return TxPower.ELECTRIC
        if (brand == "Samba") {
            return if (notes.contains("electric", ignoreCase = true)) TxPower.ELECTRIC else TxPower.PURE_GLIDER
        }
        if (brand == "Hobie" || brand == "Synergy Composites") return TxPower.PURE_GLIDER
        // These glider keywords are checked after the brand rules, so a Robbe model whose name
        // mentions DLG still returns ELECTRIC.
        if (name.contains("F3J", ignoreCase = true) || name.contains("F3K", ignoreCase = true) ||
            name.contains("DLG", ignoreCase = true) || notes.contains("F3J", ignoreCase = true) ||
            notes.contains("F3K", ignoreCase = true) || notes.contains("DLG", ignoreCase = true)
        ) {
            return TxPower.PURE_GLIDER
        }
        // A mention of "motor" counts only when no earlier rule has decided.
        if (notes.contains("motor", ignoreCase = true)) return TxPower.ELECTRIC
        return null
    }

    /** Decided by the first row publishing both aileron sides. */
    fun asymmetricAilerons(): Boolean {
        // Only the first row that publishes both aileron sides is compared; later rows are
        // ignored, and with no such row the result is false.
        val row = rows.firstOrNull { it.ailerons?.upMm != null && it.ailerons?.downMm != null } ?: return false
        val a = row.ailerons!!
        return a.upMm != a.downMm
    }

    /** Name of the butterfly/crow row, else a landing row, else a spoiler row. */
    fun butterflyRowName(): String? =
        rows.firstOrNull { it.mode.contains("Butterfly", ignoreCase = true) || it.mode.contains("Crow", ignoreCase = true) }?.mode
            ?: rows.firstOrNull { it.mode.contains("Landing", ignoreCase = true) }?.mode
            ?: rows.firstOrNull { it.mode.contains("Spoiler", ignoreCase = true) }?.mode

    /**
     * "Not published" must open the string with that exact case, while "not confirmed" may appear
     * anywhere in any case.
     */
    fun cgKnown(): Boolean =
        !cg.startsWith("Not published") && !cg.contains("not confirmed", ignoreCase = true)

    /**
     * The elevator is not counted here, because hasElevator returns true for every model.
     */
    fun layoutKnown(): Boolean =
        hasAilerons() || hasFlaps() || hasRudder() || hasSpoiler() || isElevon()

    /** Model name without the brand prefix and a trailing span such as " 2.5m". */
    fun radioShortName(): String {
        // This id gets a fixed radio name before any stripping.
        if (id == "lentus") return "SensorLentus"
        // Brand prefix removal: with brand "Alpha Beta" and name "Alpha Gamma 2.5m", the first
        // word "Alpha " is removed to give "Gamma 2.5m"; when the name does not start with that
        // word, the full brand plus a space is removed instead, if present.
        val firstWord = brand.substringBefore(' ')
        val stripped = if (name.startsWith("$firstWord ")) name.removePrefix("$firstWord ")
        else name.removePrefix("$brand ")
        // Only a trailing span is removed: a space, a digit, then digits, dots or slashes, ending
        // in "m" at the very end, so "Gamma 2.5m" becomes "Gamma".
        return Regex(" \\d[\\d./]*m$").replace(stripped, "")
    }

    /**
     * Every model reports an elevator; no row or note is consulted.
     */
    fun hasElevator(): Boolean = true
}

/*
 * Converts control-surface throws given in millimetres into angles and display text, and sorts
 * free-text row labels into model surfaces. throwDegrees feeds formatThrow, which builds a
 * millimetre part and a matching degree part from whichever of a Throw's up and down values are
 * set. Label matching goes from vTailSideForLabel to isVTailLabel to surfaceForLabel, with the
 * V-tail test taking priority over the substring tests. The ModelThrows extensions pick an aileron
 * row to derive a differential, and look up each surface's chord provenance to report estimated
 * chords.
 */

/**
 * Pure logic for model-profile throws, kept free of UI code so it can be
 * covered by a plain unit test.
 *
 * Pure Kotlin only — no Android dependencies.
 */

/**
 * Throw angle in degrees for a deflection of [mm] on a surface whose chord is
 * [chordMm]. The ratio is clamped to [-1, 1] before taking the arcsine.
 */
fun throwDegrees(mm: Float, chordMm: Float): Float {
    // Clamping keeps asin defined when the deflection exceeds the chord. For example, 10 mm on a
    // 40 mm chord gives a ratio of 0.25 and about 14.5°, while 50 mm on the same chord clamps to 1
    // and gives 90°.
    val ratio = (mm / chordMm).coerceIn(-1f, 1f)
    return asin(ratio.toDouble()).toFloat() * 180f / PI.toFloat()
}

/** Summary such as "+10 / −13 mm (≈+14.3° / −18.2°)", or "—" when nothing is set. */
fun formatThrow(t: Throw?, chordMm: Float): String {
    if (t == null) return "—"
    val up = t.upMm
    val down = t.downMm
    // A Throw with only one side set still formats; only when both sides are null does it collapse
    // to the dash.
    if (up == null && down == null) return "—"
    val both =
        when {
            // The minus sign is written literally, so a positive downMm of 13 prints as "−13".
            up != null && down != null -> "+${fmtMm(up)} / −${fmtMm(down)} mm"
            up != null -> "+${fmtMm(up)} mm"
            else -> "−${fmtMm(down!!)} mm"
        }
    val degLabel =
        when {
            up != null && down != null ->
                "≈+${fmtDeg(throwDegrees(up, chordMm))}° / −${fmtDeg(throwDegrees(down, chordMm))}°"
            up != null -> "≈+${fmtDeg(throwDegrees(up, chordMm))}°"
            else -> "≈−${fmtDeg(throwDegrees(down!!, chordMm))}°"
        }
    return "$both ($degLabel)"
}

/** Whole millimetres without a decimal, otherwise one decimal. */
private fun fmtMm(v: Float): String =
    if (v == v.toInt().toFloat()) v.toInt().toString() else String.format(Locale.US, "%.1f", v)

/** Magnitude of an angle with one decimal; the sign is written by the caller. */
private fun fmtDeg(v: Float): String = String.format(Locale.US, "%.1f", abs(v))

/**
 * Which tip a V-tail surface belongs to, by label: a "vl"/"vr" token, or a
 * "v" token together with "left"/"right". Null when the label names no side.
 */
fun vTailSideForLabel(label: String): PairEqualize.Side? {
    // Splitting on runs of non-letters treats digits and punctuation as separators. "V-tail L"
    // becomes ["v", "tail", "l"], which names no side because "l" is not "left".
    val tokens = label.lowercase(Locale.US).split(Regex("[^a-z]+")).filter { it.isNotEmpty() }
    return when {
        // The vl/vr tokens are checked before the "v" plus "left"/"right" pair, so "VL right"
        // resolves to LEFT.
        tokens.contains("vl") -> PairEqualize.Side.LEFT
        tokens.contains("vr") -> PairEqualize.Side.RIGHT
        tokens.contains("v") && tokens.contains("left") -> PairEqualize.Side.LEFT
        tokens.contains("v") && tokens.contains("right") -> PairEqualize.Side.RIGHT
        else -> null
    }
}

fun isVTailLabel(label: String): Boolean {
    if (vTailSideForLabel(label) != null) return true
    val tokens = label.lowercase(Locale.US).split(Regex("[^a-z]+")).filter { it.isNotEmpty() }
    // A bare "v" or "vtail" token is enough here even without a side, so "V-Tail" yields true.
    return tokens.contains("v") || tokens.contains("vtail")
}

/**
 * Maps a row label to a [ModelSurface]. V-tail labels count as elevator.
 * Returns null for labels that match none of the known surfaces.
 */
fun surfaceForLabel(label: String): ModelSurface? {
    val lower = label.lowercase(Locale.US)
    return when {
        // This check runs first, so any V-tail label maps to ELEVATOR even if it also contains
        // "flap" or "rudder".
        isVTailLabel(label) -> ModelSurface.ELEVATOR
        // The aileron and flaperon test must stay above the flap test, because "flaperon" contains
        // "flap".
        lower.contains("aileron") || lower.contains("ailern") ||
            lower.contains("flaperon") -> ModelSurface.AILERONS
        lower.contains("flap") -> ModelSurface.FLAPS
        lower.contains("elevator") || lower.contains("elevon") -> ModelSurface.ELEVATOR
        lower.contains("rudder") -> ModelSurface.RUDDER
        else -> null
    }
}

/**
 * Aileron differential in percent from the profile throws. Uses the row whose
 * mode reads "Normal" (case-insensitive), otherwise the first row; only rows
 * with both aileron throws are considered. Null when no such row exists or
 * the throws don't give a valid differential.
 */
fun ModelThrows.differentialPct(): Int? {
    // Only rows with both aileron values are candidates, so a "Normal" row missing one side is
    // skipped in favour of another row.
    val withBoth = rows.filter { it.ailerons?.upMm != null && it.ailerons?.downMm != null }
    val row =
        withBoth.firstOrNull { it.mode.equals("Normal", ignoreCase = true) }
            ?: withBoth.firstOrNull()
            ?: return null
    val up = row.ailerons!!.upMm!!
    val down = row.ailerons!!.downMm!!
    // up is the divisor and must be positive, and a negative down is rejected.
    if (up <= 0f || down < 0f) return null
    // A down throw larger than up would give a negative percentage, so it yields null instead.
    if (down > up) return null
    // For example, up 10 mm and down 7 mm give (1 − 0.7) × 100 = 30%.
    return ((1.0 - down.toDouble() / up) * 100.0).roundToInt()
}

/**
 * One human-readable message per surface whose catalog chord is only an
 * estimate; empty when none of [surfaces] has an estimated chord.
 */
fun ModelThrows.chordGateFailures(surfaces: Collection<ModelSurface>): List<String> =
    surfaces.mapNotNull { surface ->
        if (chordProvenanceFor(surface) == ChordProvenance.ESTIMATED) {
            "${surface.label}: the catalog chord for this surface " +
                "(${chordFor(surface)} mm) is an estimate, not a " +
                "measured or published value, so millimetre throws cannot " +
                "be converted to degrees for it."
        } else null
    }

/**
 * The when has no else branch, so a new ModelSurface constant will not compile until it gets a
 * branch here.
 */
fun ModelThrows.chordProvenanceFor(surface: ModelSurface): ChordProvenance =
    when (surface) {
        ModelSurface.AILERONS -> chordAileronProvenance
        ModelSurface.ELEVATOR -> chordElevatorProvenance
        ModelSurface.RUDDER -> chordRudderProvenance
        ModelSurface.FLAPS -> chordFlapProvenance
    }
