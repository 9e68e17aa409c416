/*
 * Checks an exported mixer configuration against the template it was built from and collects
 * warnings about it. Both XML texts are parsed into curves, functions, rest inputs and servo
 * blocks, and each template servo is paired with the exported servo that has the same index. A
 * servo's output is simulated as its centre plus every mixer path's curve output at the rest
 * inputs, with one function's input at a time forced to full stick. Aileron servos get crow-travel
 * and direction checks, aileron and flap servos get a headroom check, and known-good templates
 * skip every check.
 */
package com.bratevel.rjb6angle

import kotlin.math.roundToInt

object CoreExport {

    enum class Template(val displayName: String) {
        LENTUS("Lentus"),
        STORK("Stork"),
        SKYPARK("SkyPark Pro"),
        SKYARCH("SkyPark architecture"),
        HANDBUILD("Hand-built design"),
    }

    /**
     * Reference throw for the stick direction [sign], divided by the curve travel left
     * between the rest point and the curve's end in that direction. Null without a
     * 33-point curve, a reference throw for that direction, or any travel left.
     */
    private fun computePredictedThrowsDegFor(
        table: List<Int>?, rt: ReferenceThrow?,
        cond: Map<Int, Int>, m: MixerEntry, sign: Int,
    ): Double? {
        if (table == null || table.size != 33 || rt == null) return null
        // m0 is the curve value at this function's rest input, and a function with no rest input
        // counts as 0.
        val m0 = curveValueAt(table, cond[m.funcIndex] ?: 0)
        val observable = when {
            sign > 0 -> (table.maxOrNull() ?: m0) - m0
            sign < 0 -> m0 - (table.minOrNull() ?: m0)
            else -> return null
        }
        val limit = (if (sign > 0) rt.upDeg else rt.downDeg)?.toDouble() ?: return null
        if (observable <= 0) return null
        // Example: a curve spanning -1500..1800 that rests at 300 leaves 1500 units upward, so an
        // upDeg of 30 gives 0.02 per unit.
        return sign * limit / observable
    }

    /** Linear interpolation of a 33-point curve at [input] (-2047..2047). */
    private fun curveValueAt(points: List<Int>, input: Int): Int {
        if (points.size != 33) return 0
        val clamped = input.coerceIn(-2047, 2047)
        // Maps -2047..2047 onto 0..32, so input 0 gives pos 16.0, which is exactly point 16. Input
        // 2047 gives 32.0, and because i is capped at 31 the fraction becomes 1.0 and the result
        // is points[32].
        val pos = (clamped + 2047) * 32.0 / 4094.0
        val i = pos.toInt().coerceIn(0, 31)
        return (points[i] + (points[i + 1] - points[i]) * (pos - i)).roundToInt()
    }

    /** One mixer path's contribution to the servo sum: condition input through its curve. */
    private fun pathOutput(curves: Map<Int, CurveBlock>, m: MixerEntry, condInput: Int): Int {
        // A path with no curve of its own passes its condition input through unchanged.
        val curve = curves[m.curveIndex] ?: return condInput
        return curveValueAt(curve.points, condInput)
    }

    private fun servoSum(
        text: String, servo: ServoBlock,
        curves: Map<Int, CurveBlock>, cond: Map<Int, Int>,
    ): Int {
        // This sum is not clamped, so it can go past the servo's limits, and the headroom check
        // relies on that raw value.
        var sum = servo.centre
        for (m in parseMixers(text, servo)) sum += pathOutput(curves, m, cond[m.funcIndex] ?: 0)
        return sum
    }

    /** Servo sum clamped to the servo's min/max limits, converted from percent to curve units. */
    private fun servoOutput(
        text: String, servo: ServoBlock,
        curves: Map<Int, CurveBlock>, cond: Map<Int, Int>,
    ): Int {
        // Example: maxValue 100 becomes 2047 and minValue -100 becomes -2047.
        val lo = (servo.minValue * 2047.0 / 100.0).roundToInt()
        val hi = (servo.maxValue * 2047.0 / 100.0).roundToInt()
        return servoSum(text, servo, curves, cond).coerceIn(lo, hi)
    }

    /** Change in servo output when the first Crow path is forced to [stickValue]; null without one. */
    private fun crowDelta(
        text: String, servo: ServoBlock,
        curves: Map<Int, CurveBlock>, functions: Map<Int, String>,
        stickValue: Int, baseCond: Map<Int, Int>,
    ): Int? {
        // Only the first path whose function name starts with "Crow" is used.
        val crowPath = parseMixers(text, servo).firstOrNull { functions[it.funcIndex]?.startsWith("Crow") == true } ?: return null
        val base = servoOutput(text, servo, curves, baseCond)
        // Adding the pair replaces any rest value already held for that function, so every other
        // input stays at rest.
        val forced = servoOutput(text, servo, curves, baseCond + (crowPath.funcIndex to stickValue))
        return forced - base
    }

    fun buildWarnings(templateBytes: ByteArray, outcome: ExportOutcome, template: Template): BuildWarnings {
        // Known-good templates return empty warning lists without parsing anything.
        if (isKnownGood(template)) return BuildWarnings(emptyList(), emptyList())

        val tmplText = templateBytes.decodeToString()
        val outText = outcome.xml.decodeToString()
        val tmplCurves = parseCurves(tmplText)
        val outCurves = parseCurves(outText)
        val tmplFuncs = parseFunctions(tmplText)
        val outFuncs = parseFunctions(outText)
        val tmplCond = restInputs(tmplText, tmplCurves)
        val outCond = restInputs(outText, outCurves)
        val outBoxes = parseServoBlocks(outText).associateBy { it.index }

        val crowSwapped = mutableListOf<CrowClip>()
        val aileronDead = mutableListOf<HeadroomLow>()
        val aileronWrongWay = mutableListOf<String>()
        val tmplServos = parseServoBlocks(tmplText)

        for (t in tmplServos) {
            val x = servoTarget(template, t.name)
            // A template servo with no exported servo of the same index gets no checks.
            val o = outBoxes[t.index] ?: continue

            if (x.surface == ModelSurface.AILERONS) {
                // Crow travel: the exported servo must keep at least 90% of the template's
                // largest crow deflection at full stick.
                val choices = listOf(-2047 to crowDelta(tmplText, t, tmplCurves, tmplFuncs, -2047, tmplCond),
                    2047 to crowDelta(tmplText, t, tmplCurves, tmplFuncs, 2047, tmplCond))
                    .filter { it.second != null }.map { it.first to it.second!! }
                if (choices.isNotEmpty()) {
                    // Picks the stick end where the template's crow swing is largest, and the
                    // export is measured at that same end.
                    val (chPush, refDelta) = choices.maxBy { kotlin.math.abs(it.second) }
                    if (refDelta != 0) {
                        val outDelta = crowDelta(outText, o, outCurves, outFuncs, chPush, outCond)
                        // An integer form of |out| < 0.9·|ref|: with ref 1000, an out of 899 gives
                        // 8990 < 9000 and is flagged, while 900 is not.
                        if (outDelta != null && kotlin.math.abs(outDelta) * 10 < kotlin.math.abs(refDelta) * 9)
                            crowSwapped += CrowClip(t.name, refDelta, outDelta)
                    }
                }

                // Aileron direction: the exported servo must follow the template's response
                // to full aileron stick, either the same way round or mirrored.
                val aPath = parseMixers(outText, o).firstOrNull {
                    outFuncs[it.funcIndex]?.startsWith("Aileron") == true
                }?.funcIndex
                if (aPath != null) {
                    val baseMix = servoOutput(outText, o, outCurves, outCond)
                    val baseTmpl = servoOutput(tmplText, t, tmplCurves, tmplCond)
                    // Each delta is taken from its own simulation's rest output, so differing
                    // centres cancel out.
                    val outUp = buildWarningsDelta(aPath, outText, o, outCurves, outCond, baseMix, 2047)
                    val outDown = buildWarningsDelta(aPath, outText, o, outCurves, outCond, baseMix, -2047)
                    val tmplUp = buildWarningsDelta(aPath, tmplText, t, tmplCurves, tmplCond, baseTmpl, 2047)
                    val tmplDown = buildWarningsDelta(aPath, tmplText, t, tmplCurves, tmplCond, baseTmpl, -2047)
                    val mixSame = buildWarningsSideOk(outUp, tmplUp) &&
                        buildWarningsSideOk(outDown, tmplDown)
                    // A mirrored servo passes when its up response matches the template's down
                    // response and its down response matches the template's up response.
                    val mixSwap = buildWarningsSideOk(outUp, tmplDown) &&
                        buildWarningsSideOk(outDown, tmplUp)
                    if (!mixSame && !mixSwap) aileronWrongWay += o.name
                }
            }

            // Headroom: servo travel left above and below the rest position, in percent.
            if (x.surface == ModelSurface.AILERONS || x.surface == ModelSurface.FLAPS) {
                // Converts the raw sum to percent. Example: a sum of 1024 is about 50.02%, so
                // limits of 100 and -100 leave an upRoom of 50 and a downRoom of 150.
                val position = servoSum(outText, o, outCurves, outCond) * 100.0 / 2047.0
                val upRoom = (o.maxValue.toDouble() - position).roundToInt()
                val downRoom = (position - o.minValue.toDouble()).roundToInt()
                // Each side is judged on its own, so a single servo can add two entries.
                if (upRoom < 35) aileronDead += HeadroomLow(o.name, true, upRoom)
                if (downRoom < 35) aileronDead += HeadroomLow(o.name, false, downRoom)
            }
        }

        return BuildWarnings(crowSwapped, aileronDead, aileronWrongWay)
    }

    /**
     * Gives the change in clamped output when only function [path] is set to [value].
     */
    private fun buildWarningsDelta(
        path: Int,
        text: String,
        servo: ServoBlock,
        curves: Map<Int, CurveBlock>,
        cond: Map<Int, Int>,
        base: Int,
        value: Int,
    ): Int = servoOutput(text, servo, curves, cond + (path to value)) - base

    private fun buildWarningsSideOk(mix: Int, tmpl: Int): Boolean {
        // When the template does not move on this side, any export response is accepted.
        if (tmpl == 0) return true
        if (mix == 0 || (mix > 0) != (tmpl > 0)) return false
        // Example: with tmpl 400, a mix of 200 passes (400 >= 400), while 199 fails.
        return kotlin.math.abs(mix) * 2 >= kotlin.math.abs(tmpl) // at least half the template's travel
    }
}
