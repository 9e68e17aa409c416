/*
 * Checks and annotates an export against the template it came from. Both the template bytes and
 * the built XML are decoded as UTF-8 text and parsed separately, and servos are paired between
 * them by servo index, or by servo name in the flap path. It validates servo blocks and primary
 * mixer paths, lists surfaces still lacking full-throw calibration, converts rest shifts into
 * degrees, scales measured flap deploys to built throws, and assembles a per-servo centre record.
 * restPredictions feeds both predictedRestErrorsDeg and buildCentreRecord, so its rules govern
 * both. Nothing is cached, and every call reparses its inputs.
 */
package com.bratevel.rjb6angle

import java.io.IOException
import java.security.NoSuchAlgorithmException
import javax.xml.parsers.ParserConfigurationException
import kotlin.math.abs
import org.xml.sax.SAXException

object CoreExport {

    /** A model template the export can lay out, with its display name. */
    enum class Template(val displayName: String) {
        LENTUS("Lentus"), STORK("Stork"), SKYPARK("SkyPark Pro"),
        SKYARCH("SkyPark architecture"), HANDBUILD("Hand-built design")
    }

    // Design-language validation for templates that are not known good.
    // Rather than comparing asymmetries, it rejects what the export must
    // never write:
    //   1. swapped endpoints (min not below max, or an endpoint whose sign
    //      flipped against the template) — a reversal belongs in the
    //      function travel, not in swapped min/max;
    //   2. a centre outside the radio's ±200 limit — the radio would
    //      silently clamp it;
    //   3. for hand-built designs, a primary control (Aileron/Elevator/
    //      Rudder/Flap) path running through a curve that was neither
    //      edited on purpose nor already on a primary path of the same
    //      servo in the template.
    fun designLanguageFailures(
        templateBytes: ByteArray,
        outcome: ExportOutcome,
        template: Template
    ): List<String> {
        // Known-good templates pass as they are.
        if (isKnownGood(template)) return emptyList()
        val tpl = templateBytes.toString(Charsets.UTF_8)
        val built = outcome.xml.toString(Charsets.UTF_8)
        // Template servos are keyed by index, so a built servo with no template match gets t =
        // null and can then fail only the min/max order check or the centre check.
        val tplByName = parseServoBlocks(tpl).associateBy { it.index }
        val funcs = parseFunctions(built)
        val failures = mutableListOf<String>()
        for (b in parseServoBlocks(built)) {
            val name = b.name
            val t = tplByName[b.index]
            // Equal min and max also fail here. Example: template -100..100 and built 20..100
            // fails because the minimum's sign flipped from negative to non-negative.
            if (b.minValue >= b.maxValue ||
                (t != null && t.minValue < 0 && b.minValue >= 0) ||
                (t != null && t.maxValue > 0 && b.maxValue <= 0)) {
                failures.add("$name: its endpoints are swapped — a reversal must be written in the servo's function travel, not by swapping min/max.")
            }
            // The check uses the absolute value, so -200 and 200 pass while 201 or -201 fails.
            if (abs(b.centre) > 200) {
                failures.add("$name: its centre is ${b.centre}, beyond the radio's ±200 limit — the radio would silently clamp it.")
            }
            if (template == Template.HANDBUILD) {
                // Curve indices the template servo already carries on a
                // primary function; a path through one of these is not new.
                val tplCurves = if (t != null) {
                    // The template's functions are reparsed for every built servo, because this
                    // lookup sits inside the per-servo loop.
                    val tplFuncs = parseFunctions(tpl)
                    // Only curves on the template servo's primary paths are kept; other paths map
                    // to null and filterNotNull drops them.
                    parseMixers(tpl, t).map { m ->
                        if (tplFuncs[m.funcIndex] in listOf("Rudder", "Flap", "Elevator", "Aileron")) m.curveIndex
                        else null
                    }.filterNotNull().toSet()
                } else emptySet<Int>()
                for (m in parseMixers(built, b)) {
                    // A function index missing from funcs gives null, which is not in the primary
                    // list, so that path is skipped.
                    val fn = funcs[m.funcIndex]
                    if (fn !in listOf("Aileron", "Elevator", "Rudder", "Flap")) continue
                    // Curve 255 means no curve on this path.
                    if (m.curveIndex != 255 &&
                        m.curveIndex !in outcome.curveEdits &&
                        m.curveIndex !in tplCurves) {
                        failures.add("$name: its $fn path runs through curve ${m.curveIndex}, which was not intentionally applied — primary controls stay pass-through in this design.")
                    }
                }
            }
        }
        return failures
    }

    // Surfaces that have servos in the template but no full-throw
    // calibration yet. V-tail panels count as the elevator, which is
    // covered once the V-tail has been calibrated.
    fun fullThrowSurfaces(
        templateBytes: ByteArray,
        calibrations: Map<ModelSurface, CockpitSxExport.SurfaceScale>,
        template: Template = Template.LENTUS,
        vTailCalibrated: Boolean = false
    ): List<ModelSurface> {
        val tpl = templateBytes.toString(Charsets.UTF_8)
        val present = mutableSetOf<ModelSurface>()
        var hasVTail = false
        parseServoBlocks(tpl).forEach { b ->
            val target = servoTarget(template, b.name)
            // A V-tail panel registers as ELEVATOR and also sets hasVTail, so vTailCalibrated can
            // later stand in for an elevator calibration.
            if (target.vTailPanel) {
                present.add(ModelSurface.ELEVATOR)
                hasVTail = true
            } else if (target.surface != null) {
                present.add(target.surface)
            }
        }
        // The result keeps this fixed order, and surfaces outside these four are never returned
        // even if present.
        return listOf(
            ModelSurface.AILERONS, ModelSurface.FLAPS, ModelSurface.ELEVATOR,
            ModelSurface.RUDDER
        ).filter {
            // Example: a V-tail template with no ELEVATOR key in calibrations but vTailCalibrated
            // true drops ELEVATOR. The same template with vTailCalibrated false keeps it.
            it in present && it !in calibrations &&
                !(it == ModelSurface.ELEVATOR && hasVTail && vTailCalibrated)
        }
    }

    // Per template servo on a surface: the raw rest shift between the
    // template and the built file and, where the primary path's curve and
    // a reference throw are known, that shift in degrees and the raw curve
    // units per degree.
    private fun restPredictions(
        templateBytes: ByteArray,
        outcome: ExportOutcome,
        template: Template
    ): Map<String, RestPrediction> {
        val tpl = templateBytes.toString(Charsets.UTF_8)
        val built = outcome.xml.toString(Charsets.UTF_8)
        val tplCurves = parseCurves(tpl)
        val builtCurves = parseCurves(built)
        val funcs = parseFunctions(built)
        val tplRest = restInputs(tpl, tplCurves)
        val builtRest = restInputs(built, builtCurves)
        // A template servo is left out of the map when it has no target surface or no built servo
        // at the same index.
        val builtByIdx = parseServoBlocks(built).associateBy { it.index }
        return parseServoBlocks(tpl).mapNotNull { t ->
            val target = servoTarget(template, t.name)
            val surface = target.surface ?: return@mapNotNull null
            val b = builtByIdx[t.index] ?: return@mapNotNull null
            // The shift is built minus template, so its sign gives the direction of the rest
            // movement and picks the up or down reference throw below.
            val rawDelta = servoSum(built, b, builtCurves, builtRest) -
                servoSum(tpl, t, tplCurves, tplRest)
            var predicted: Double? = null
            var rulerUnits: Double? = null
            // With zero shift the prediction is exactly 0.0 and rulerUnits stays null, with no
            // curve or reference needed.
            if (rawDelta != 0) {
                val leaf = parseMixers(built, b).firstOrNull {
                    isPrimaryFunction(funcs[it.funcIndex], surface)
                }
                val curve = leaf?.let { builtCurves[it.curveIndex]?.points }
                val ref = referenceThrow(template, ReferenceKey(surface, target.side))
                // Conversion needs the first primary path, its curve, a 33-point curve and a
                // reference throw. Without all four, predicted and rulerUnits stay null while
                // rawDelta is still reported.
                if (leaf != null && curve != null && curve.size == 33 && ref != null) {
                    // The lever is the curve's value at that function's rest input, taken as 0
                    // when no rest input is known.
                    val lever = curveValueAt(curve, builtRest[leaf.funcIndex] ?: 0)
                    val endpoint = if (rawDelta > 0) {
                        curve.maxOrNull() ?: lever
                    } else {
                        curve.minOrNull() ?: lever
                    }
                    // curveR is the distance from the lever to the curve's extreme in the
                    // direction of the shift. Example: max 800, lever 100 and rawDelta 35 give
                    // curveR 700.
                    val curveR = if (rawDelta > 0) endpoint - lever else lever - endpoint
                    val deg = if (rawDelta > 0) ref.upDeg else ref.downDeg
                    // A non-positive curveR or a missing degree value leaves both results null,
                    // which avoids dividing by zero. With upDeg 20 the example gives predicted 35
                    // × 20 / 700 = 1.0° and rulerUnits 700 / 20 = 35.
                    if (curveR > 0 && deg != null) {
                        predicted = rawDelta.toDouble() * deg / curveR
                        // Raw curve units per degree of this surface's reference throw.
                        rulerUnits = curveR.toDouble() / deg
                    }
                }
            } else {
                predicted = 0.0
            }
            // Results are keyed by the template servo's name, so two template servos sharing a
            // name leave only the later one in the map.
            t.name to RestPrediction(rawDelta, predicted, rulerUnits)
        }.toMap()
    }

    /**
     * Only servos whose prediction yields a non-null errorDeg appear in this map.
     */
    fun predictedRestErrorsDeg(
        templateBytes: ByteArray,
        outcome: ExportOutcome,
        template: Template
    ): Map<String, Double> = restPredictions(templateBytes, outcome, template)
        .mapNotNull { (n, p) -> p.errorDeg?.let { n to it } }.toMap()

    // Built per-side flap deployment in degrees: each side's measured
    // deploy scaled by the built throw against the template's predicted
    // throw. Null unless both sides are known.
    fun builtFlapDeploysDeg(
        templateBytes: ByteArray,
        outcome: ExportOutcome,
        template: Template,
        measuredDeploys: Map<PairEqualize.Side, Double>
    ): Pair<Double, Double>? {
        val tpl = templateBytes.toString(Charsets.UTF_8)
        // These template-side throws are computed from the template text and matched to the built
        // throws by servo name.
        val predicted = computePredictedThrows(tpl, template)
        var left: Double? = null
        var right: Double? = null
        for (t in outcome.predictedThrows) {
            if (t.surface != ModelSurface.FLAPS) continue
            val side = servoTarget(template, t.servoName).side ?: continue
            val doubleDeg = measuredDeploys[side] ?: continue
            val pred = predicted.find { it.servoName == t.servoName } ?: continue
            val predDeg = abs(pred.minusRaw)
            // Non-positive measured or predicted values are skipped, so the division above never
            // sees a zero.
            if (predDeg <= 0.0 || doubleDeg <= 0.0) continue
            // Example: a measured deploy of 30°, template minusRaw -400 and built minusRaw -440
            // give 440 × 30 / 400 = 33°.
            val builtDeg = abs(t.minusRaw) * doubleDeg / predDeg
            when (side) {
                // Only the first usable flap servo on each side counts, and later ones on the same
                // side are ignored.
                PairEqualize.Side.LEFT -> if (left == null) left = builtDeg
                PairEqualize.Side.RIGHT -> if (right == null) right = builtDeg
            }
        }
        val l = left ?: return null
        val r = right ?: return null
        return l to r
    }

    // Per-servo Build Centre state: centred / needs-trim /
    // geometry-check-advised, with the rest error and the mechanism units
    // at this servo.
    @Throws(
        IOException::class,
        NoSuchAlgorithmException::class,
        ParserConfigurationException::class,
        SAXException::class
    )
    fun buildCentreRecord(
        templateBytes: ByteArray,
        outcome: ExportOutcome,
        template: Template,
        radio: String,
        appVersion: String,
        zeroPose: List<CentreDesign.ZeroPoseEntry>
    ): CentreDesign.BuildCentreRecord {
        // Verification runs before anything else, so a failure there throws one of the declared
        // exceptions before any record is built.
        val verify = FileVerify.verify(templateBytes, outcome.xml)
        val predictions = restPredictions(templateBytes, outcome, template)
        val centreByName = outcome.centreChanges.associateBy { it.servoName }
        // There is one entry per rest prediction, meaning per template servo with a surface and a
        // built counterpart.
        val servos = predictions.map { (name, p) ->
            val change = centreByName[name]
            val clipped = outcome.centreUnbooked[name] ?: 0
            val err = p.errorDeg
            // The branches are tried in order. Zero shift is Centred; otherwise an error above 3°
            // needs a geometry check, above 0.5° needs trim, and up to 0.5° is Centred. Example:
            // 2.0° gives Needs trim. With no error, any unbooked centre amount advises a geometry
            // check, and otherwise the status is Needs trim.
            val status = when {
                p.rawDelta == 0 -> "Centred"
                err != null && abs(err) > 3.0 -> "Geometry check advised"
                err != null && abs(err) > 0.5 -> "Needs trim"
                err != null -> "Centred"
                clipped != 0 -> "Geometry check advised"
                else -> "Needs trim"
            }
            CentreDesign.CentreStateEntry(
                servoName = name,
                status = status,
                rulerErrorDeg = err,
                mechanismUnitsPerDeg = p.rulerRawPerDeg,
                mechanismName = if (p.rulerRawPerDeg != null) "modelled" else null,
                centreNote = change?.let {
                    "CORE servo Centre ${it.oldCentre} -> ${it.newCentre}"
                }
            )
        }
        // The deltas list is always empty here, and the differing-leaf sample is capped at its
        // first 40 entries.
        return CentreDesign.BuildCentreRecord(
            zeroPoseSource = zeroPose,
            radio = radio,
            coreLayout = template.name,
            governingShaB = verify.shaB,
            rjbAngleVersion = appVersion,
            servos = servos,
            deltas = emptyList(),
            differingLeaves = verify.differingLeafCount,
            differingLeafSample = verify.differingLeaves.take(40)
        )
    }

    // True for function names that drive wing surfaces.
    private fun isWingFunctionName(name: String): Boolean =
        name.startsWith("Aileron") ||
            name.startsWith("Flap") ||
            name.startsWith("Crow") ||
            name.startsWith("Camber") ||
            name.startsWith("Speed") ||
            name.startsWith("Spoiler")

}
