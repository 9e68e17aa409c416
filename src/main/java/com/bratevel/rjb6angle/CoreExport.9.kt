/*
 * Reads both model texts as UTF-8 and derives per-servo rulers from the original text and the
 * measured references. For each matching servo in the candidate text, it sets one control input to
 * +2047 and then to -2047 and takes the change from the rest output sum. Dividing that change by a
 * raw-per-degree ruler factor gives degrees. Every servoSum call shares the same curves and rest
 * inputs; when stored is set, the curves first pass through storedCurveMap. Aileron up and down
 * throws come from aileronDegForSetup, not from probing.
 */
package com.bratevel.rjb6angle

import kotlin.math.abs
import kotlin.math.roundToInt

// Builds the predicted factory throws for each servo from the original and candidate model texts,
// and holds two numeric helpers (a rest-end scaling step and a bisection root finder).
class CoreExport {

    /**
     * A servo is skipped if its name maps to no surface, it has no ruler, or a needed function key
     * or ruler factor is null. Output follows the order of the candidate's servo blocks.
     */
    fun predictedFactoryThrows(
        originalBytes: ByteArray,
        candidateBytes: ByteArray,
        measured: Map<ReferenceKey, ReferenceThrow>,
        workingSetup: Int,
        stored: Boolean,
    ): List<FactoryThrow> {
        val origMain = originalBytes.toString(Charsets.UTF_8)
        val candMain = candidateBytes.toString(Charsets.UTF_8)
        val rulers = factoryRulers(origMain, measured)
        val storedCurves = parseCurves(candMain)
        val curves = if (stored) storedCurveMap(storedCurves) else storedCurves
        val functions = parseFunctions(candMain)
        val inputs = restInputs(candMain, curves)
        val aileronMap = aileronDegForSetup(origMain, candMain, measured, workingSetup, stored)

        // Each key is the first function whose name matches, so if several match, the map's
        // iteration order decides which one is used.
        val crowPuff = functions.entries.firstOrNull { it.value.startsWith("Crow") }?.key
        val flapKey = functions.entries.firstOrNull { it.value == "Flap" || it.value.startsWith("Flaps") }?.key
        val elevKey = functions.entries.firstOrNull { it.value.startsWith("Elevator") }?.key
        val rudKey  = functions.entries.firstOrNull { it.value.startsWith("Rudder") }?.key

        val out = mutableListOf<FactoryThrow>()
        for (sv in parseServoBlocks(candMain)) {
            val surface = surfaceForServoName(sv.name) ?: continue
            val ruler = rulers[sv.name] ?: continue
            val base = servoSum(candMain, sv, curves, inputs)
            when (surface) {
                ModelSurface.AILERONS -> {
                    val (up, down) = aileronMap[sv.name] ?: continue
                    val kR = ruler.primaryRawPerDeg
                    // Crow deflection: the larger of the full +/- travel responses of the Crow input
                    val puff = if (crowPuff != null && kR != null) {
                        var d = servoSum(candMain, sv, curves, inputs + (crowPuff to 2047)) - base
                        val dn = servoSum(candMain, sv, curves, inputs + (crowPuff to -2047)) - base
                        // A tie goes to the negative response, but only the magnitude is used. For
                        // example, +300 and -300 give 300, and with kR 10 that is 30 degrees.
                        if (abs(dn) >= abs(d)) d = dn
                        // No response gives null rather than zero degrees.
                        if (d == 0) null else abs(d) / kR
                    } else null
                    out.add(FactoryThrow(sv.name, surface, up, down, puff))
                }
                ModelSurface.FLAPS -> {
                    // Flap deployment: the larger of the full +/- travel responses of the flap input
                    val kD = ruler.deployRawPerDeg ?: continue
                    val fk = flapKey ?: continue
                    var dP = servoSum(candMain, sv, curves, inputs + (fk to 2047)) - base
                    val dN = servoSum(candMain, sv, curves, inputs + (fk to -2047)) - base
                    if (abs(dN) >= abs(dP)) dP = dN
                    // Unlike the Crow case, a zero response here is kept as zero instead of null.
                    out.add(FactoryThrow(sv.name, surface, null, null, abs(dP) / kD))
                }
                ModelSurface.ELEVATOR, ModelSurface.RUDDER -> {
                    val key = if (surface == ModelSurface.ELEVATOR) elevKey else rudKey
                    val k = key ?: continue
                    val kP = ruler.plusRawPerDeg ?: continue
                    val kM = ruler.minusRawPerDeg ?: continue
                    val fPlus = abs(servoSum(candMain, sv, curves, inputs + (k to 2047)) - base) / kP
                    val fMinus = abs(servoSum(candMain, sv, curves, inputs + (k to -2047)) - base) / kM
                    // upIsPlus decides which sign counts as up. For example, a +2047 change of 400
                    // with kP 20 gives 20 degrees, which becomes the down throw when upIsPlus is
                    // false.
                    val toUp = if (ruler.upIsPlus) fPlus else fMinus
                    val toDn = if (ruler.upIsPlus) fMinus else fPlus
                    out.add(FactoryThrow(sv.name, surface, toUp, toDn, null))
                }
            }
        }
        return out
    }

    /**
     * Scales each point's offset from the anchor breakpoint by [k], rounding to the nearest integer.
     * The anchor is index 32 for a positive rest input, otherwise index 0; it is kept unchanged.
     */
    private fun scaleAboutRestEnd(points: List<Int>, restIn: Int, k: Double): List<Int> {
        // With anchor value 100, a point of 160 and k 0.5 becomes 100 + 30 = 130. A positive rest
        // input needs at least 33 points.
        val anchor = if (restIn > 0) 32 else 0
        val e = points[anchor]
        return points.mapIndexed { i, v -> if (i == anchor) v else e + ((v - e) * k).roundToInt() }
    }

    /**
     * Expects f(lo) and f(hi) to have opposite signs. A midpoint value of exactly zero counts as
     * non-positive. After 80 halvings the interval is (hi - lo) / 2^80 wide. If f never changes
     * sign, a moves toward hi and the result ends up near hi.
     */
    private fun bisectRoot(f: (Double) -> Double, lo: Double, hi: Double): Double {
        var a = lo; var b = hi; var fa = f(a)
        repeat(80) { val m = (a + b) / 2; val fm = f(m); if ((fm > 0) == (fa > 0)) { a = m; fa = fm } else b = m }
        return (a + b) / 2
    }
}
