/*
 * Predicts, for each aileron servo, how many degrees it deflects at full stick in one flight setup
 * of a proposed model text. Throw rulers come from the original model text. Each control servo
 * there is matched by surface and side to a measured reference throw, and the span of its primary
 * mixer curve is divided by that throw to give raw counts per degree. The candidate text is then
 * parsed for its Aileron and Crow functions, setup curve and flex differential. The servo's summed
 * output at full and reduced stick, minus its resting output, is divided by that ruler. All curves
 * are 33-point tables over -2047..2047.
 */
package com.bratevel.rjb6angle

import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

object CoreExport {

    /** Linear interpolation over the 33-point curve (-2047..+2047). */
    private fun curveValueAtD(points: List<Int>, input: Double): Double {
        if (points.size != 33) return 0.0
        // Maps the input span onto segment positions 0..32, so input 0 gives x = 2047*32/4094 =
        // 16.0 and input 2047 gives x = 32.0.
        val x = (input.coerceIn(-2047.0, 2047.0) + 2047.0) * 32.0 / 4094.0
        // Capping at 31 keeps i + 1 in range, so input 2047 yields points[31] + (points[32] -
        // points[31]) * 1 = points[32].
        val i = x.toInt().coerceIn(0, 31)
        return points[i] + (points[i + 1] - points[i]) * (x - i)
    }

    /** Curve indices referenced by servo and global curve tags, plus the curves
     *  used inside FUNCTION and MIXER blocks. */
    private fun referencedCurveIndices(text: String): Set<Int> {
        val refs = mutableSetOf<Int>()
        for (tag in listOf("ServoCurveIndex", "GlobalCurveIdx"))
            // Only all-digit contents match, and the set collapses duplicate indices.
            for (m in Regex("<$tag>(\\d+)</$tag>").findAll(text))
                refs += m.groupValues[1].toInt()
        for (tag in listOf("FUNCTION", "MIXER"))
            // The non-greedy match with DOT_MATCHES_ALL takes each block separately across
            // newlines, so CurveIdx tags outside these blocks are not counted.
            for (block in Regex("<$tag>(.*?)</$tag>", RegexOption.DOT_MATCHES_ALL).findAll(text))
                for (m in Regex("<CurveIdx>(\\d+)</CurveIdx>").findAll(block.groupValues[1]))
                    refs += m.groupValues[1].toInt()
        return refs
    }

    /** True when a curve is still a linear ramp (each point within 1 count). */
    private fun isIdentityPoints(points: List<Int>): Boolean {
        if (points.size != 33) return false
        // The ideal ramp value at point i is -2047 + 4094*i/32, for example about -1919 at i = 1
        // and 0 at i = 16; the 1-count tolerance absorbs rounding.
        return points.indices.all { i ->
            kotlin.math.abs(points[i] - (-2047 + 4094 * i / 32.0).roundToInt()) <= 1
        }
    }

    /** Servo side: curated map first, "left"/"right" name words second.
     *  Other names stay unknown. */
    private fun factoryServoSide(name: String): PairEqualize.Side? {
        ChannelAssignment.servoSide(name)?.let { return it }
        val lower = name.lowercase(Locale.US)
        return when {
            // The lookarounds reject adjacent letters, so "left2" and "wing left" match but
            // "leftover" does not; a name containing both words resolves to LEFT.
            Regex("(?<![a-z])left(?![a-z])").containsMatchIn(lower) -> PairEqualize.Side.LEFT
            Regex("(?<![a-z])right(?![a-z])").containsMatchIn(lower) -> PairEqualize.Side.RIGHT
            else -> null
        }
    }

    /**
     * Factory throw rulers from the original model text: per assigned control
     * servo, the curve of its primary mixer chain against the measured reference
     * throw gives how many raw counts this servo moves per degree.
     */
    private fun factoryRulers(original: String,
                              rt: Map<ReferenceKey, ReferenceThrow>): Map<String, ServoRuler> {
        val funcNames = parseFunctions(original)
        val curves = parseCurves(original)
        val inputs = restInputs(original, curves)
        val out = mutableMapOf<String, ServoRuler>()
        for (servo in parseServoBlocks(original)) {
            // Servos whose names map to no surface are skipped, and a null side is still used as
            // part of the reference key.
            val surface = surfaceForServoName(servo.name) ?: continue
            val side = factoryServoSide(servo.name)
            val measured = rt[ReferenceKey(surface, side)] ?: continue
            // Only the primary chain counts; elevator and rudder also accept
            // functions whose names start with the surface name.
            val primary = parseMixers(original, servo).firstOrNull {
                val name = funcNames[it.funcIndex]
                isPrimaryFunction(name, surface)
                    || (surface == ModelSurface.ELEVATOR && name?.startsWith("Elevator") == true)
                    || (surface == ModelSurface.RUDDER && name?.startsWith("Rudder") == true)
            } ?: continue
            val curve = curves[primary.curveIndex]?.points ?: continue
            if (curve.size != 33) continue
            when (surface) {
                // Ailerons: whole curve span over the summed up and down throw.
                ModelSurface.AILERONS -> {
                    // Example: curve spanning -1500..1500 gives range 3000; with up 20° and down
                    // 10° the ruler is 3000 / 30 = 100 counts per degree.
                    val up = measured.upDeg?.toDouble() ?: continue
                    val down = measured.downDeg?.toDouble() ?: continue
                    if (up <= 0.0 || down <= 0.0) continue
                    val range = (curve.maxOrNull() ?: 0) - (curve.minOrNull() ?: 0)
                    if (range > 0) out[servo.name] = ServoRuler(range / (up + down))
                }
                // Flaps: largest swing from the resting function input over the down throw.
                ModelSurface.FLAPS -> {
                    val full = measured.downDeg?.toDouble() ?: continue
                    if (full <= 0.0) continue
                    // Without a known resting input, the swing is measured from input 0.
                    val rest = inputs[primary.funcIndex] ?: 0
                    val restRaw = curveValueAt(curve, rest)
                    val plus = curveValueAt(curve, 2047) - restRaw
                    val minus = curveValueAt(curve, -2047) - restRaw
                    // Example: rest value 200, curve ends at 1800 and -1600 give plus 1600 and
                    // minus -1800, so the range is 1800.
                    val range = maxOf(kotlin.math.abs(plus), kotlin.math.abs(minus))
                    if (range > 0) out[servo.name] = ServoRuler(flapRawPerDeg = range / full)
                }
                // Elevator/rudder: the bigger curve extent gets the bigger measured
                // throw, and up and down are priced separately.
                ModelSurface.ELEVATOR, ModelSurface.RUDDER -> {
                    val up = measured.upDeg?.toDouble() ?: continue
                    val down = measured.downDeg?.toDouble() ?: continue
                    if (up <= 0.0 || down <= 0.0) continue
                    val center = curveValueAt(curve, inputs[primary.funcIndex] ?: 0)
                    val upEx = (curve.maxOrNull() ?: center) - center
                    val downEx = center - (curve.minOrNull() ?: center)
                    if (upEx <= 0 || downEx <= 0) continue
                    // Pairs the larger curve extent with the larger measured throw: with upEx
                    // 1500, downEx 1000, up 10° and down 15°, this is false, so upRawPerDeg =
                    // 1500/15 = 100 and downRawPerDeg = 1000/10 = 100.
                    val upDominant = (upEx >= downEx) == (up >= down)
                    val upRawPerDeg = upEx / (if (upDominant) up else down)
                    val downRawPerDeg = downEx.toDouble() / (if (upDominant) down else up)
                    out[servo.name] = ServoRuler(upRawPerDeg = upRawPerDeg, downRawPerDeg = downRawPerDeg,
                        upDominant = upDominant)
                }
            }
        }
        return out
    }

    private fun catalogRow(model: ModelThrows, name: String): ModeThrows? =
        model.rows.firstOrNull { it.mode.equals(name, ignoreCase = true) }

    private fun factoryDeg(mm: Float?, chordMm: Float): Double? =
        mm?.let { throwDegrees(it, chordMm) }

    /**
     * Predicted deflection in degrees per aileron servo for one setup: how far
     * the servo moves when Aileron flies full stick each way, priced with the
     * factory rulers. Only servos that Crow moves are included.
     * candidateText carries the proposed edits (new curve points, new offset).
     */
    private fun aileronDegForSetup(originalText: String,
                                   candidateText: String,
                                   rt: Map<ReferenceKey, ReferenceThrow>,
                                   setup: Int,
                                   // false = use the candidate curves as parsed, without clamping
                                   stored: Boolean = true): Map<String, Pair<Double, Double>> {
        // Rulers come from the original text but are looked up by servo name below, so a candidate
        // servo whose name is absent there gets no result.
        val rulers = factoryRulers(originalText, rt)
        // Stored frame: candidate curve points clamped to -2047..2047.
        val candCurves = if (stored) storedCurveMap(parseCurves(candidateText)) else parseCurves(candidateText)
        val functions = parseFunctions(candidateText)
        // Resting function inputs from the candidate's own offsets.
        val candInputs = restInputs(candidateText, candCurves)
        // Without any function named Aileron..., no servo can be priced and the result is empty.
        val aileron = functions.entries.firstOrNull { it.value.startsWith("Aileron") }?.key
            ?: return emptyMap()
        val crow = functions.entries.firstOrNull { it.value.startsWith("Crow") }?.key
        // Setup-specific curve and differential apply only when the function's
        // mode masks are set; otherwise setup 0 is used.
        val info = parseFunctionModeInfo(candidateText).firstOrNull { it.index == aileron }
        // A zero mask means this function ignores setups, so the lookups below use setup 0
        // whatever setup was asked for.
        val keyMask = if ((info?.fmMask ?: 0) != 0) setup else 0
        val diffMask = if ((info?.fmDiffMask ?: 0) != 0) setup else 0
        val tray = parseFunctionSetups(candidateText).firstOrNull { it.index == aileron }
        // Null when the function has no setup tray, no entry for the chosen setup, or an unknown
        // curve index; the stick input then passes through unchanged.
        val keyCurve = tray?.setups?.firstOrNull { it.index == keyMask }?.curveIdx?.let { candCurves[it] }?.points
        // Flex differential in percent: 0 = symmetric, 100 = no throw on the reduced side.
        val flexFactor = 1.0 - (tray?.setups?.firstOrNull { it.index == diffMask }
            ?.flexDifferential?.values?.firstOrNull()?.let { kotlin.math.abs(it) } ?: 0) / 100.0

        // Input passed through the setup curve (when there is one), rounded.
        fun roundedCurveValue(points: List<Int>?, input: Double): Int =
            (if (points != null) curveValueAtD(points, input) else input).roundToInt()

        val out = mutableMapOf<String, Pair<Double, Double>>()
        for (s in parseServoBlocks(candidateText)) {
            if (surfaceForServoName(s.name) != ModelSurface.AILERONS) continue
            val ruler = rulers[s.name] ?: continue
            val perDeg = ruler.primaryRawPerDeg ?: continue
            val mixers = parseMixers(candidateText, s)
            // Direction Crow moves this servo from its resting input.
            val crowSign = if (crow == null) 0 else
                mixers.firstOrNull { it.funcIndex == crow }?.let { candCurves[it.curveIndex]?.points }
                    ?.takeIf { it.size == 33 }?.let { pts ->
                        val c = curveValueAt(pts, candInputs[crow] ?: 0)
                        val plus = curveValueAt(pts, 2047) - c
                        val minus = curveValueAt(pts, -2047) - c
                        (if (kotlin.math.abs(minus) >= kotlin.math.abs(plus)) minus else plus)
                            .let { if (it > 0) 1 else if (it < 0) -1 else 0 }
                    } ?: 0
            if (crowSign == 0) continue  // Crow doesn't move this servo
            val curve = mixers.firstOrNull { it.funcIndex == aileron }
                ?.let { candCurves[it.curveIndex]?.points }
                        ?.takeIf { it.size == 33 } ?: continue
            // The Aileron input that moves the servo the same way as Crow gets the
            // full throw; the opposite one is reduced by the differential.
            val center = curve[16].toDouble()
            // Runs full positive stick through the setup curve and then the servo's Aileron curve,
            // and checks whether that moves the servo the same way Crow does.
            val sameWay = (curveValueAtD(curve, roundedCurveValue(keyCurve, 2047.0).toDouble()) - center > 0.0) ==
                (crowSign > 0)
            val full = if (sameWay) 2047.0 else -2047.0
            val reduced = -full
            // Taking sums relative to this resting sum cancels offsets and other mixers that stay
            // at rest.
            val base = servoSum(candidateText, s, candCurves, candInputs)
            val fullRaw = servoSum(candidateText, s, candCurves,
                candInputs + (aileron to roundedCurveValue(keyCurve, full))) - base
            val reducedRaw = servoSum(candidateText, s, candCurves,
                candInputs + (aileron to roundedCurveValue(keyCurve, reduced * flexFactor))) - base
            // The pair holds absolute degrees, the full side first and the reduced side second.
            out[s.name] = abs(fullRaw) / perDeg to abs(reducedRaw) / perDeg
        }
        return out
    }

    /** Curves with points clamped to the stored -2047..2047 range. */
    private fun storedCurveMap(curves: Map<Int, CurveBlock>): Map<Int, CurveBlock> =
        curves.mapValues { (_, c) ->
            val p = c.points
            // Only curves with out-of-range points are copied, and the others keep their original
            // block.
            if (p.any { it !in -2047..2047 })
                c.copy(points = p.map { it.coerceIn(-2047, 2047) }) else c
        }
}
