/*
 * Describes how many servos drive each wing panel per side and which tail is mounted. It checks
 * the segment counts on construction and turns the layout into an ordered list of sensor names, a
 * display summary and a compact storage token. decode parses that token back and returns null for
 * anything that does not match exactly. forModel builds a default layout from a model's flap
 * throws and its V-tail check.
 */
package com.bratevel.rjb6angle

/**
 * The physical surface layout of a model: how many servos drive each wing
 * panel per side and which tail variant is mounted. [forModel] derives a
 * starting guess from the model's stored throws.
 */
data class ServoLayout(
    /** Servos per wing side on the aileron panel (Aileron1..N); 1 = plain aileron. */
    val aileronSegmentsPerSide: Int = 1,
    /** Servos per wing side on the flap panel (Flap1..N); 0 = no flaps. */
    val flapSegmentsPerSide: Int = 1,
    /** Which tail family is mounted. Standard tails have separate entries for
     *  the elevator and rudder, V-tails for the left/right blades. */
    val tailType: TailType = TailType.STANDARD,
    /** Standard tails only: elevator mounted / not mounted. Ignored for V-tails. */
    val hasElevator: Boolean = true,
    /** Standard tails only: rudder mounted / not mounted. Ignored for V-tails. */
    val hasRudder: Boolean = true,
) {
    /**
     * The aileron count must be at least 1, but the flap count may be 0. Both are capped at
     * MAX_SEGMENTS, and a value outside these ranges throws IllegalArgumentException.
     */
    init {
        require(aileronSegmentsPerSide in 1..MAX_SEGMENTS) { "aileron segments per side must be 1..$MAX_SEGMENTS" }
        require(flapSegmentsPerSide in 0..MAX_SEGMENTS) { "flap segments per side must be 0..$MAX_SEGMENTS" }
    }

    /**
     * Canonical sensor names this layout produces. Single segments keep the
     * plain "LA"/"L Flap" codes; multi segments are numbered 1..N.
     */
    fun sensorNames(): List<String> {
        // The order is fixed: left ailerons, right ailerons, left flaps, right flaps, then tail.
        // For example, the default layout gives LA, RA, L Flap, R Flap, Elevator, Rudder.
        val names = mutableListOf<String>()
        names += sideNames("LA", "L Flap", aileronSegmentsPerSide, flap = false, left = true)
        names += sideNames("RA", "R Flap", aileronSegmentsPerSide, flap = false, left = false)
        if (flapSegmentsPerSide > 0) {
            names += sideNames("LA", "L Flap", flapSegmentsPerSide, flap = true, left = true)
            names += sideNames("RA", "R Flap", flapSegmentsPerSide, flap = true, left = false)
        }
        // A V-tail always adds both blades, and hasElevator and hasRudder are not consulted.
        when (tailType) {
            TailType.V -> {
                names += "L V-Tail"
                names += "R V-Tail"
            }
            TailType.STANDARD -> {
                if (hasElevator) names += "Elevator"
                if (hasRudder) names += "Rudder"
            }
        }
        return names
    }

    private fun sideNames(
        aileronCode: String,
        flapName: String,
        count: Int,
        flap: Boolean,
        left: Boolean,
    ): List<String> {
        // Aileron codes get the digit appended directly (LA1, LA2), while flap names get a space
        // (L Flap 1). A count of 1 keeps the bare name with no number.
        val base = if (flap) flapName else aileronCode
        // sensorNames skips the flap calls when the flap count is 0, so only counts from 1 to
        // MAX_SEGMENTS reach here.
        if (count == 1) return listOf(base)
        return (1..count).map { n ->
            if (flap) "$base $n" else "$base$n"
        }
    }

    /** One-line human-readable description of the layout. */
    fun summary(): String {
        val tail = when (tailType) {
            TailType.V -> "V-tail"
            TailType.STANDARD -> buildString {
                append("standard tail")
                val standardParts = listOfNotNull(
                    if (hasElevator) "elevator" else null,
                    if (hasRudder) "rudder" else null,
                )
                // With neither elevator nor rudder mounted, the text stays plain "standard tail"
                // with no parentheses.
                if (standardParts.isNotEmpty()) append(" (").append(standardParts.joinToString(" + ")).append(")")
            }
        }
        val flaps = if (flapSegmentsPerSide == 0) "no flaps" else
            "$flapSegmentsPerSide flap servo(s)/side"
        // For the default layout this gives "1 aileron servo(s)/side · 1 flap servo(s)/side ·
        // standard tail (elevator + rudder)".
        return "$aileronSegmentsPerSide aileron servo(s)/side · $flaps · $tail"
    }

    /** Stable storage token, e.g. "a2f1tVe0r1" (aileron segments, flap
     *  segments, tail variant letter, elevator, rudder). */
    fun encode(): String =
        "a$aileronSegmentsPerSide" +
            "f$flapSegmentsPerSide" +
            "t" + (if (tailType == TailType.V) "V" else "S") +
            "e" + (if (hasElevator) "1" else "0") +
            "r" + (if (hasRudder) "1" else "0")

    companion object {
        const val MAX_SEGMENTS = 3

        fun decode(text: String?): ServoLayout? {
            // The input is trimmed and must match the whole pattern, so null, extra text or
            // out-of-range digits return null. The digit ranges match the init checks, so the
            // constructor never throws here. The e and r flags are read even for V-tails. For
            // example, "a1f1tSe1r1" decodes to the default layout.
            val match = Regex("a([1-3])f([0-3])t([SV])e([01])r([01])").matchEntire(text?.trim() ?: return null)
                ?: return null
            return ServoLayout(
                aileronSegmentsPerSide = match.groupValues[1].toInt(),
                flapSegmentsPerSide = match.groupValues[2].toInt(),
                tailType = if (match.groupValues[3] == "V") TailType.V else TailType.STANDARD,
                hasElevator = match.groupValues[4] == "1",
                hasRudder = match.groupValues[5] == "1",
            )
        }

        /**
         * Conservative starting guess from the model's parameters: plain
         * ailerons, one flap servo per side only when the model has a flap
         * throw, V-tail only when [ModelThrows.isVTail] detects one.
         */
        fun forModel(model: ModelThrows): ServoLayout {
            // A flap panel is assumed when either flap value is non-null. hasElevator and
            // hasRudder keep their default of true.
            val (flapMin, flapMax) = model.factoryDegrees(ModelSurface.FLAPS)
            return ServoLayout(
                aileronSegmentsPerSide = 1,
                flapSegmentsPerSide = if (flapMin != null || flapMax != null) 1 else 0,
                tailType = if (model.isVTail()) TailType.V else TailType.STANDARD,
            )
        }
    }
}
