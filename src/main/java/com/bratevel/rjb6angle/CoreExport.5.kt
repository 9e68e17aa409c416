/*
 * Re-checks an exported model against its donor template and collects one readable message per
 * blocking problem. Both XML byte arrays are decoded and parsed once. Each template servo that
 * maps to a surface is then paired with the built servo at the same index, and the two are
 * compared through gateDelta, which is the servo output with chosen function inputs forced minus
 * the output at rest. Checks run per servo first (rest rail, rest shift, roll, crow, flap,
 * camber), then over function blocks (rate, differential), then on the tail. A failed check only
 * appends a message, so the caller receives every problem, not just the first.
 */
package com.bratevel.rjb6angle

import kotlin.math.abs

// This file shows part 6 of 19 of the CoreExport object. This part holds the export gate checks:
// it compares a template with an export outcome and collects the problems found. The members used
// here and declared in other parts are:
//   private val FLEX_DIFFERENTIAL_TAGS: List<String>
//   fun isKnownGood(template: Template): Boolean
//   fun servoTarget(template: Template, name: String): ServoTarget
//   private fun parseServoBlocks(text: String): List<ServoBlock>
//   private fun parseFunctions(text: String): Map<Int, String>
//   private fun parseFunctionBlocks(text: String): List<FunctionBlock>
//   private fun parseMixers(text: String, servo: ServoBlock): List<MixerEntry>
//   private fun parseCurves(text: String): Map<Int, CurveBlock>
//   private fun restInputs(text: String, curves: Map<Int, CurveBlock>): Map<Int, Int>
//   private fun isPrimaryFunction(funcName: String?, surface: ModelSurface): Boolean
//   private fun servoSum(text: String, servo: ServoBlock, curves: Map<Int, CurveBlock>, inputs: Map<Int, Int>): Int
//   private fun servoOutput(text: String, servo: ServoBlock, curves: Map<Int, CurveBlock>, inputs: Map<Int, Int>): Int
//   private class CurveBlock
//   class ExportOutcome
//   private class FunctionBlock
//   private class MixerEntry
//   class PathSigns
//   class ServoBlock
object CoreExport {

    /**
     * Several gate checks branch on SKYARCH, HANDBUILD and STORK, and isKnownGood decides which
     * templates skip the gate entirely.
     */
    enum class Template(val displayName: String) {
        LENTUS("Lentus"),
        STORK("Stork"),
        SKYPARK("SkyPark Pro"),
        SKYARCH("SkyPark architecture"),
        HANDBUILD("Hand-built design")
    }

    /**
     * Re-checks a built model against its template.
     *
     * Returns the list of blocking problems (empty when none are found).
     */
    fun exportGateFailures(
        templateBytes: ByteArray,
        outcome: ExportOutcome,
        template: Template,
        pathSigns: PathSigns,
        expectedDifferentialPct: Int?
    ): List<String> {
        // Known-good templates are not checked.
        if (isKnownGood(template)) return emptyList()

        // Both documents are read as UTF-8 text, and each parse result is reused by every check
        // below, so all comparisons see the same curves, function names and rest inputs.
        val tmpl = templateBytes.toString(Charsets.UTF_8)
        val built = outcome.xml.toString(Charsets.UTF_8)
        val tmplCurves = parseCurves(tmpl)
        val builtCurves = parseCurves(built)
        val tmplFuncs = parseFunctions(tmpl)
        val builtFuncs = parseFunctions(built)
        // Rest inputs are the baseline function inputs; gateOutput lays any forced values over
        // them.
        val tmplInputs = restInputs(tmpl, tmplCurves)
        val builtInputs = restInputs(built, builtCurves)

        // Only the SkyArch template carries signs that differ from the donor's.
        val signs = if (template == Template.SKYARCH) pathSigns else PathSigns.DONOR
        // How far a built throw may exceed the donor's in the path checks.
        val pathTolerance = if (template == Template.HANDBUILD) 3.0 else 1.15

        // Messages are appended in check order, and no check stops the later ones.
        val failures = mutableListOf<String>()
        // Template and built servos are paired by index, not by name; associateBy keeps the last
        // block when two blocks share an index.
        val builtServos = parseServoBlocks(built).associateBy { it.index }

        // The template's widest flap deploy throw among its flap servos, used by the camber checks.
        var tmplFlapDeployMax = 0
        // Example: flap servos with deploy deltas -120 and 90 give 120. The value starts at 0, so
        // with no flap servo, or no flap movement, it stays 0 and the 30% camber check below is
        // skipped.
        for (tServo in parseServoBlocks(tmpl)) {
            if (servoTarget(template, tServo.name).surface == ModelSurface.FLAPS) {
                // Only the magnitude is kept, because it serves as a size reference for camber.
                val d = abs(gateDelta(tmpl, tServo, tmplCurves, tmplFuncs, tmplInputs, deployOverrides(tmplFuncs)))
                if (d > tmplFlapDeployMax) tmplFlapDeployMax = d
            }
        }

        for (tServo in parseServoBlocks(tmpl)) {
            // Servos whose target has no surface are skipped before any built lookup.
            val surface = servoTarget(template, tServo.name).surface ?: continue
            // Servos missing from the built model are skipped.
            val bServo = builtServos[tServo.index] ?: continue
            val name = tServo.name

            // 1. A flap or aileron at its endpoint rail is frozen or one-sided — a zero-throw rail.
            if (surface == ModelSurface.AILERONS || surface == ModelSurface.FLAPS) {
                // This raw rest sum feeds both the rail check and the donor shift check.
                val restSum = servoSum(built, bServo, builtCurves, builtInputs)
                // The sum is scaled by 100/2047 before it is compared with minValue and maxValue.
                // Example: 1023 gives about 49.98, so with limits 0..100 both margins are about 50
                // and the check passes. A sum of 1500 gives about 73.3, which leaves about 26.7
                // below maxValue and fails.
                val rest = restSum * 100.0 / 2047.0
                if (rest <= bServo.minValue || rest >= bServo.maxValue ||
                    bServo.maxValue - rest < 35 || rest - bServo.minValue < 35
                ) {
                    failures += "$name: at rest this servo sits on its endpoint rail, so it would be frozen or move one way only."
                }

                // 1b. On the SkyArch and hand-built templates the rest position must stay within
                //     6 points of the donor's.
                if (template == Template.SKYARCH || template == Template.HANDBUILD) {
                    // The shift is measured in raw sum units, not scaled ones. Example: donor 1000
                    // and built 1008 give 8, which fails.
                    val shift = restSum - servoSum(tmpl, tServo, tmplCurves, tmplInputs)
                    if (abs(shift) > 6) {
                        failures += "$name: its rest position moved ${abs(shift)} points from the donor program — a centre or sign correction went wrong."
                    }
                }

                // 2. Roll authority — full roll both ways must move the surface like the donor
                //    does, either in the same sense or with the two sides swapped.
                if (surface == ModelSurface.AILERONS) {
                    // The first function whose name starts with "Aileron" is used on each side. If
                    // either side has none, the roll check is skipped without a message.
                    val tAil = tmplFuncs.entries.firstOrNull { it.value.startsWith("Aileron") }?.key
                    val bAil = builtFuncs.entries.firstOrNull { it.value.startsWith("Aileron") }?.key
                    if (tAil != null && bAil != null) {
                        // Each side is driven to 2047 and to -2047; gateOutput also drives
                        // Flaperon to the same value when it exists.
                        val tPlus = gateDelta(tmpl, tServo, tmplCurves, tmplFuncs, tmplInputs, mapOf(tAil to 2047))
                        val tMinus = gateDelta(tmpl, tServo, tmplCurves, tmplFuncs, tmplInputs, mapOf(tAil to -2047))
                        val bPlus = gateDelta(built, bServo, builtCurves, builtFuncs, builtInputs, mapOf(bAil to 2047))
                        val bMinus = gateDelta(built, bServo, builtCurves, builtFuncs, builtInputs, mapOf(bAil to -2047))
                        // The donor's throws, sign-flipped when the roll path sign says so.
                        val dPlus = (if (signs.roll) -1 else 1) * tPlus
                        val dMinus = (if (signs.roll) -1 else 1) * tMinus
                        // Example: donor +100/-100 and built -95/+98. The direct comparison fails
                        // on sign, but the crosswise one passes, because 95*2 is at least 96 and
                        // 95 is at most 100*1.15+8 = 123.
                        val sense = sideOk(pathTolerance, bPlus, dPlus) && sideOk(pathTolerance, bMinus, dMinus)
                        val swapped = sideOk(pathTolerance, bPlus, dMinus) && sideOk(pathTolerance, bMinus, dPlus)
                        if (!sense && !swapped) {
                            failures += "$name: roll travel is one-sided, short, or reversed — this aileron would not roll the plane both ways."
                        }
                    }

                    // 3. Crow: the full deploy must move this aileron the same way as the donor's,
                    //    sign-flipped when the crow path sign says so.
                    val tDeploy = gateDelta(tmpl, tServo, tmplCurves, tmplFuncs, tmplInputs, deployOverrides(tmplFuncs))
                    val bDeploy = gateDelta(built, bServo, builtCurves, builtFuncs, builtInputs, deployOverrides(builtFuncs))
                    val wantCrowSign = if (signs.crow) -tDeploy else tDeploy
                    // Only the direction is checked, not the size. Example: tDeploy -60 with
                    // signs.crow gives a wanted sign of +60, so a built 40 passes and -40 fails.
                    // The check is skipped when the donor aileron does not move.
                    if (tDeploy != 0 && (bDeploy == 0 || (bDeploy > 0) != (wantCrowSign > 0))) {
                        failures += "$name: crow (butterfly) deploys backwards or not at all on this aileron."
                    }
                }

                // 4. Flap deployment must match the donor's sign and stay within a size band of it.
                if (surface == ModelSurface.FLAPS) {
                    val tFlap = gateDelta(tmpl, tServo, tmplCurves, tmplFuncs, tmplInputs, deployOverrides(tmplFuncs))
                    val bFlap = gateDelta(built, bServo, builtCurves, builtFuncs, builtInputs, deployOverrides(builtFuncs))
                    // The expected sign flips when the template's primary flap mixer uses a curve
                    // that the export normalized.
                    val primary = parseMixers(tmpl, tServo)
                        .find { isPrimaryFunction(tmplFuncs[it.funcIndex], ModelSurface.FLAPS) }
                    val curveIndex = primary?.curveIndex
                    // The sign becomes -1 only when that mixer's curve index is listed in
                    // outcome.normalizedCurves.
                    val curveSign = if (curveIndex == null || curveIndex !in outcome.normalizedCurves) 1 else -1
                    val expectedFlap = (if (signs.flap) -tFlap else tFlap) * curveSign
                    // The built throw must reach this percentage of the donor's.
                    val minPct = if (template != Template.SKYARCH && template != Template.HANDBUILD) 50 else 15
                    // Example: tFlap -200 with no flips gives expected -200. At 50% the built
                    // throw must be at least 100 and, with tolerance 1.15, at most 238. So -150
                    // passes, -90 fails and +150 fails.
                    if (tFlap != 0 && (bFlap == 0 || (bFlap > 0) != (expectedFlap > 0) ||
                            abs(bFlap) * 100 < abs(expectedFlap) * minPct ||
                            abs(bFlap) > abs(expectedFlap) * pathTolerance + 8)
                    ) {
                        failures += "$name: flap deployment is reversed or far short of the donor program."
                    }
                }
            }

            // 5. Camber — full camber must move the surface the same way as the donor's.
            if (surface == ModelSurface.AILERONS || surface == ModelSurface.FLAPS) {
                // Camber functions are found by name prefix, and the whole camber block is skipped
                // when either side lacks one.
                val tCamber = tmplFuncs.entries.firstOrNull { it.value.startsWith("Camber") }?.key
                val bCamber = builtFuncs.entries.firstOrNull { it.value.startsWith("Camber") }?.key
                if (tCamber != null && bCamber != null) {
                    val tCmb = gateDelta(tmpl, tServo, tmplCurves, tmplFuncs, tmplInputs, mapOf(tCamber to 2047))
                    val bCmb = gateDelta(built, bServo, builtCurves, builtFuncs, builtInputs, mapOf(bCamber to 2047))
                    // Flaps compare against the donor's throw sign-flipped when the flap camber
                    // path sign says so.
                    val wantCamberSign = (if (surface == ModelSurface.FLAPS && signs.flapCamber) -1 else 1) * tCmb
                    // The sign check needs a donor throw of at least 40; the growth check below
                    // runs regardless.
                    if (abs(tCmb) >= 40 && (bCmb == 0 || (bCmb > 0) != (wantCamberSign > 0))) {
                        failures += "$name: camber moves this surface the wrong way or not at all."
                    }
                    // The built camber throw must not grow beyond the donor's.
                    if (abs(bCmb) > abs(tCmb) * 1.15 + 8) {
                        failures += "$name: camber throw grew beyond the donor program's — the camber control would throw this surface wildly."
                    }
                    if (template == Template.SKYARCH || template == Template.HANDBUILD) {
                        // Camber must stay below 30% of the template's widest flap deploy throw.
                        if (tmplFlapDeployMax > 0 && abs(bCmb) * 10 > tmplFlapDeployMax * 3) {
                            failures += "$name: camber moves this surface almost like a flap input — camber must stay a small, proportional adjustment."
                        }
                        // Camber at half control must give between 20% and 80% of the full camber throw.
                        if (abs(bCmb) >= 40) {
                            // The camber function is forced to 0 and compared with the full throw.
                            // Example: bCmb 80 with atZero 40 gives 0.5 and passes; atZero 10
                            // gives 0.125 and fails. An atZero opposite in sign to bCmb gives a
                            // negative ratio, which also fails.
                            val atZero = gateDelta(built, bServo, builtCurves, builtFuncs, builtInputs, mapOf(bCamber to 0)).toDouble()
                            val frac = atZero / bCmb.toDouble()
                            if (frac < 0.20 || frac > 0.80) {
                                failures += "$name: camber is not proportional — half control does not give about half movement."
                            }
                        }
                    }
                }
            }
        }

        // 6. A function's rate must be unchanged from the template.
        val tmplBlocks = parseFunctionBlocks(tmpl).associateBy { it.index }
        // Function blocks are paired by index, and built blocks with no template counterpart are
        // skipped. flexRate is compared as a whole with !=, while the message shows only the first
        // value of each side.
        for (bFn in parseFunctionBlocks(built)) {
            val tFn = tmplBlocks[bFn.index] ?: continue
            if (bFn.flexRate != tFn.flexRate)
                failures += "${bFn.name}: its rate changed (${tFn.flexRate.values.firstOrNull()} to ${bFn.flexRate.values.firstOrNull()}) — travel limiting belongs in the travel layer, not in the rate."
        }

        // 6b. When the factory differential is known, the built Aileron function must have a
        //     control differential of 2, an entry for every differential tag and that percentage
        //     at each of them.
        if (expectedDifferentialPct != null) {
            // When no built block name starts with "Aileron", the check fails and the message
            // reports 0%.
            val aileronBlock = parseFunctionBlocks(built).firstOrNull { it.name.startsWith("Aileron") }
            val builtDiff = aileronBlock?.flexDifferential?.values?.firstOrNull()
            // All three conditions must hold. Example: expected 30 with values 30, 30, 25 fails on
            // the last value, yet the message shows only the first value, 30.
            val builtAgrees = aileronBlock != null && aileronBlock.controlDifferential == 2 &&
                aileronBlock.flexDifferential.size == FLEX_DIFFERENTIAL_TAGS.size &&
                !aileronBlock.flexDifferential.values.any { it != expectedDifferentialPct }
            if (!builtAgrees) {
                failures += "Aileron: this build's differential is ${builtDiff ?: 0}% but the model's factory differential is ${expectedDifferentialPct}% — the down-going aileron would travel the wrong amount."
            }
        }

        // 7. Tail invariant: on a standard tail, full elevator must not move the rudder servo and
        //    full rudder must not move the elevator servo by more than 2 points.
        if (template != Template.STORK) { // the Stork template is not checked
            // The first elevator and rudder servos in template order are used and are mapped to
            // built servos by index. The check then needs both built servos and both built
            // functions to exist.
            val tEle = parseServoBlocks(tmpl).firstOrNull {
                servoTarget(template, it.name).surface == ModelSurface.ELEVATOR
            }
            val tRud = parseServoBlocks(tmpl).firstOrNull {
                servoTarget(template, it.name).surface == ModelSurface.RUDDER
            }
            if (tEle != null && tRud != null) {
                val bEle = builtServos[tEle.index]
                val bRud = builtServos[tRud.index]
                val tEleFn = tmplFuncs.entries.firstOrNull { it.value.startsWith("Elevator") }?.key
                val bEleFn = builtFuncs.entries.firstOrNull { it.value.startsWith("Elevator") }?.key
                val tRudFn = tmplFuncs.entries.firstOrNull { it.value.startsWith("Rudder") }?.key
                val bRudFn = builtFuncs.entries.firstOrNull { it.value.startsWith("Rudder") }?.key
                if (bEle != null && bRud != null && bEleFn != null && bRudFn != null) {
                    // Only the built model is measured: the largest absolute cross movement over
                    // both extremes. Example: the rudder servo moving 3 at elevator -2047 fails.
                    val elevToRudder = listOf(2047, -2047).maxOf { abs(gateDelta(built, bRud, builtCurves, builtFuncs, builtInputs, mapOf(bEleFn to it))) }
                    val rudderToElev = listOf(2047, -2047).maxOf { abs(gateDelta(built, bEle, builtCurves, builtFuncs, builtInputs, mapOf(bRudFn to it))) }
                    if (elevToRudder > 2 || rudderToElev > 2) {
                        failures += "Tail: elevator and rudder are cross-coupled — this is a standard tail, but the tail surfaces move together like a V-tail."
                    }
                }
            }
        }
        // The list is empty when every check passed.
        return failures
    }

    /**
     * Servo output with the [forced] function inputs laid over the rest [inputs]. When the Aileron
     * function is forced, the Flaperon function is forced to the same value.
     */
    private fun gateOutput(
        text: String,
        servo: ServoBlock,
        curves: Map<Int, CurveBlock>,
        functionNames: Map<Int, String>,
        inputs: Map<Int, Int>,
        forced: Map<Int, Int>
    ): Int {
        // Working on a copy leaves the caller's rest inputs unchanged, and forced values replace
        // rest values for the same function.
        val merged = HashMap<Int, Int>(inputs)
        merged.putAll(forced)
        // Aileron is matched by name prefix but Flaperon by exact name. Flaperon is mirrored only
        // when the Aileron key is forced, so deploy and camber stimuli leave it at rest.
        val aileronFn = functionNames.entries.firstOrNull { it.value.startsWith("Aileron") }?.key
        val flaperonFn = functionNames.entries.firstOrNull { it.value == "Flaperon" }?.key
        if (aileronFn != null && flaperonFn != null && forced.containsKey(aileronFn)) {
            merged[flaperonFn] = forced.getValue(aileronFn)
        }
        // gateDelta calls this once with the real stimuli and once with an empty map, so that rest
        // output is what gets subtracted.
        return servoOutput(text, servo, curves, merged)
    }

    /** Stimulus-isolated servo delta: with [forced] relative to the at-rest output. */
    private fun gateDelta(
        text: String,
        servo: ServoBlock,
        curves: Map<Int, CurveBlock>,
        functionNames: Map<Int, String>,
        inputs: Map<Int, Int>,
        forced: Map<Int, Int>
    ): Int = gateOutput(text, servo, curves, functionNames, inputs, forced) -
        gateOutput(text, servo, curves, functionNames, inputs, emptyMap())

    /** Full stimuli for the two functions that DEFINE a deploy throw: Flap -100 and Crow -100. */
    private fun deployOverrides(functionNames: Map<Int, String>): Map<Int, Int> {
        // Flap matches the exact name "Flap" or the prefix "Flaps", and Crow matches by prefix. A
        // missing function is simply left out, and an empty map yields a delta of 0.
        val forced = HashMap<Int, Int>()
        functionNames.entries.firstOrNull { it.value == "Flap" || it.value.startsWith("Flaps") }
            ?.let { forced[it.key] = -2047 }
        functionNames.entries.firstOrNull { it.value.startsWith("Crow") }
            ?.let { forced[it.key] = -2047 }
        return forced
    }

    /**
     * True when [want] is zero, or when [built] moves the same way as [want], at least about half
     * as far and no further than [tolerance] times its throw plus 8.
     */
    private fun sideOk(tolerance: Double, built: Int, want: Int): Boolean {
        // A zero donor throw accepts any built throw, including a non-zero one.
        if (want == 0) return true
        if (built == 0) return false
        if ((built > 0) != (want > 0)) return false
        // Example: with want 100, a built throw of 48 passes (96 is not below 96) and 47 fails.
        if (abs(built) * 2 < abs(want) - 4) return false // far too SHORT (sign already good)
        // Example: tolerance 1.15 and want 100 allow a built throw of at most 123.
        return abs(built) <= abs(want) * tolerance + 8   // and not far too BIG
    }

}
