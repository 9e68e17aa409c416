/*
 * Rebuilds a transmitter program, decoded from its own bytes as UTF-8 XML text, so that its
 * aileron, crow, flap and tail curves and its Speed and Thermal setups reproduce a catalog model's
 * published throws, using the session's sensor measurements as rulers from degrees to raw curve
 * units. buildFactoryFromOwnFile parses the text into functions, curves, rest inputs, flight modes
 * and servo blocks, and returns refused(...) at the first precondition that fails. Curve changes
 * collect in primaryEdits by curve index, differentials in setupTrims and setup curves in
 * assigned, and only at the end become character-span replacements on the original text. The
 * rebuilt bytes are then graded by prediction, and any aileron, crow, flap or elevator throw more
 * than 0.5 degrees off its target refuses the whole build.
 */
package com.bratevel.rjb6angle

import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

class CoreExport {

    /**
     * Builds the catalog's factory throws into the file's own programming: solves the aileron,
     * crow and flap curves, hands elevator and rudder to the tail build, writes the Speed and
     * Thermal setups, then grades the result. Any step it cannot do safely refuses the build.
     */
    fun buildFactoryFromOwnFile(
        ownFileBytes: ByteArray,
        modelName: String,
        model: ModelThrows,
        measured: Map<ReferenceKey, ReferenceThrow>,
        setupForMode: Map<String, Int>,
    ): FactoryOutcome {
        // Every span used later in the edit list is a character offset into this decoded string,
        // so all parsing below must run on t and not on the raw bytes.
        val t = String(ownFileBytes, Charsets.UTF_8)
        // notes report steps that kept the file's own values; warnings report steps that went
        // ahead on an assumption the user should check on the bench.
        val notes = mutableListOf<String>()
        val warnings = mutableListOf<String>()

        val functions = parseFunctions(t)
        val curves = parseCurves(t)
        val rests = restInputs(t, curves)
        val modes = parseFlightModes(t)

        // Each role takes the first function whose name matches. Flap matches the exact name
        // "Flap" or any name starting with "Flaps", so a name like "Flapperon" is not taken.
        val aileronIdx = functions.entries.firstOrNull { it.value.startsWith("Aileron") }?.key
        val elevatorIdx = functions.entries.firstOrNull { it.value.startsWith("Elevator") }?.key
        val rudderIdx = functions.entries.firstOrNull { it.value.startsWith("Rudder") }?.key
        val flapIdx = functions.entries.firstOrNull { it.value == "Flap" || it.value.startsWith("Flaps") }?.key
        val crowIdx = functions.entries.firstOrNull { it.value.startsWith("Crow") }?.key
        if (aileronIdx == null) return refused(notes, warnings, listOf(
            "This file has no Aileron function \u2014 the factory build does not know this program's architecture and will not guess at it."))

        // ---- Identity: which setup is the working one ----
        val aileronSetups = parseFunctionSetups(t).firstOrNull { it.index == aileronIdx }
        // Only setups that exist on the Aileron function count as valid targets, both for the
        // Normal setup and for the Speed and Thermal setups picked below.
        val setupIndices = aileronSetups?.setups.orEmpty().map { it.index }.toSet()
        val mode0 = setupForMode["Normal"]
        if (mode0 == null)
            return refused(notes, warnings, listOf(
                "The factory build needs to know which setup is your standard one \u2014 none was given, and the app will not guess it from the file's labels."))
        if (mode0 !in setupIndices)
            return refused(notes, warnings, listOf(
                "Setup $mode0 does not exist in this file's Aileron function \u2014 the working setup must be one of the file's own setups."))

        // chosenSetups keeps insertion order (Normal, then Speed, then Thermal), and taken stops
        // two modes from sharing one setup.
        val chosenSetups = linkedMapOf("Normal" to mode0)
        val taken = hashSetOf(mode0)
        for (mode in listOf("Speed", "Thermal")) {
            val mapped = setupForMode[mode]
            // An explicit mapping wins. Without one, the first flight mode whose label contains
            // the mode name and points at a free Aileron setup is used. An explicit mapping that
            // is invalid or already taken does not fall back to the labels, and the mode is left
            // out.
            val chosen = mapped ?: modes.entries.firstOrNull { it.key in setupIndices && it.key !in taken && it.value.contains(mode, ignoreCase = true) }?.key
            val pick = if (chosen in setupIndices && chosen !in taken) chosen else null
            if (pick != null) { chosenSetups[mode] = pick; taken += pick }
        }

        val normal = catalogRow(model, "Normal")
        // Catalog throws come in millimetres and are turned into degrees with the matching surface
        // chord, so every later target is in degrees until it is multiplied by a ruler.
        val ailUp = normal?.ailerons?.upMm?.let { throwDegrees(it, model.chordAileronMm).toDouble() }
        val ailDown = normal?.ailerons?.downMm?.let { throwDegrees(it, model.chordAileronMm).toDouble() }
        if (ailUp == null || ailDown == null)
            return refused(notes, warnings, listOf(
                "The catalog entry for ${model.name} publishes no Normal-row aileron throws \u2014 there is no factory target to build to."))

        // The butterfly targets come from the first catalog row whose mode mentions Butterfly or
        // Landing. Its flap-down value drives flap deploy, and its aileron-up value drives the
        // crow raise.
        val bflySource = model.rows.firstOrNull { it.mode.contains("Butterfly", ignoreCase = true) || it.mode.contains("Landing", ignoreCase = true) }
        val bflyFlaps = bflySource?.flaps?.downMm?.let { throwDegrees(it, model.chordFlapMm).toDouble() }
        val bflyCrow = bflySource?.ailerons?.upMm?.let { throwDegrees(it, model.chordAileronMm).toDouble() }

        val elevUp = normal?.elevator?.upMm?.let { throwDegrees(it, model.chordElevatorMm).toDouble() }
        val elevDown = normal?.elevator?.downMm?.let { throwDegrees(it, model.chordElevatorMm).toDouble() }
        // A tail target exists only when both its up and down throws are published. Otherwise the
        // pair is null, and the tail build and the elevator grading receive no target.
        val elevFactory = if (elevUp != null && elevDown != null) elevUp to elevDown else null
        val rudUp = normal?.rudder?.upMm?.let { throwDegrees(it, model.chordRudderMm).toDouble() }
        val rudDown = normal?.rudder?.downMm?.let { throwDegrees(it, model.chordRudderMm).toDouble() }
        val rudFactory = if (rudUp != null && rudDown != null) rudUp to rudDown else null

        // rulers is keyed by servo name and gives raw units per degree for each measured servo.
        // Ailerons below read primaryRawPerDeg, flaps read deployRawPerDeg and the elevator grade
        // reads plusRawPerDeg.
        val rulers = factoryRulers(t, measured)

        // ---- Aileron servos: identified by NAME ----
        val servos = parseServoBlocks(t)
        val left = servoOf(servos, ModelSurface.AILERONS, PairEqualize.Side.LEFT)
        val right = servoOf(servos, ModelSurface.AILERONS, PairEqualize.Side.RIGHT)
        if (left == null || right == null)
            return refused(notes, warnings, listOf(
                "This file's aileron servos cannot both be identified by name (left and right) \u2014 the factory build will not guess which servo is which."))

        // The differential's sign is copied from the file's own largest differential value.
        val differentialSign = run {
            // The value with the largest magnitude across every differential of every Aileron
            // setup decides the sign. For example, values 0, 12 and -25 give -25, so the sign is
            // -1. If every value is zero or none exists, the sign is null.
            val sign = aileronSetups?.setups.orEmpty().flatMap { it.flexDifferential.values }
                .maxByOrNull { kotlin.math.abs(it) }?.takeIf { it != 0 }?.let { if (it < 0) -1 else +1 }
            if (sign == null) warnings += "The file carries no differential of its own to copy the sign from, so the factory differential was written negative \u2014 check on the bench that the DOWN-going aileron is the one that travels less."
            sign ?: -1
        }
        // A catalog differential percentage. With none published, 0 makes the down throw use the
        // same stick travel as the up throw.
        val diffPct = differentialPct(model) ?: 0

        // ---- The standard setup must not shape the aileron stick ----
        val flex = parseFunctionSetups(t).associateBy { it.index }
        val normal0 = aileronSetups?.setups?.firstOrNull { it.index == mode0 }
        val stickCurve = normal0?.curveIdx?.let { curves[it]?.points }
        // Only a Normal setup that names a curve, whose points exist and are not a pass-through,
        // is refused. A setup with no curve index passes.
        if (normal0?.curveIdx != null && stickCurve != null && !isIdentityPoints(stickCurve))
            return refused(notes, warnings, listOf(
                "Your standard setup shapes the aileron stick with curve ${normal0.curveIdx}, which is not a plain pass-through \u2014 the factory build solves throws for an unshaped stick and will not fight your shaping."))
        // A differential on the flaps or elevator is outside the throw model — decline.
        for ((index, name) in listOf(flapIdx to "Flaps", elevatorIdx to "Elevator")) {
            if (index == null) continue
            if (flex[index]?.setups?.firstOrNull { it.index == mode0 }
                    ?.flexDifferential?.values?.any { it != 0 } == true)
                return refused(notes, warnings, listOf(
                    "The $name function carries a differential in your standard setup \u2014 the factory build's throw model does not cover that, so it will not build over it."))
        }

        // primaryEdits maps a curve index to its working point list. Writes into the lists
        // returned by pointsOf are read back through this map when the edit list is built.
        val primaryEdits = hashMapOf<Int, MutableList<Int>>()
        // The Aileron function's rest input. Missing means 0, the stick centre.
        val rest1 = rests[aileronIdx] ?: 0

        // ---- Phase 1: each aileron's primary curve, solved so both throws land
        // on the factory values. ----
        class AilPlan(
            val servo: ServoBlock,
            val primaryCurve: Int,
            val crowCurve: Int?,
            val upSign: Int,
            val upInput: Double,
            val ruler: Double,
        )
        val plans = mutableListOf<AilPlan>()
        // Both servos must each have a ruler, a 33-point aileron curve and a readable crow
        // direction. If any one fails, nothing is edited and the build is refused.
        for (servo in listOf(left, right)) {
            val ruler = rulers[servo.name]?.primaryRawPerDeg
                ?: return refused(notes, warnings, listOf(
                    "${servo.name}: no sensor measurement for this aileron in the session \u2014 a factory build needs both ailerons measured, and it will not invent a ruler."))
            val mixers = parseMixers(t, servo)
            val path = mixers.firstOrNull { it.funcIndex == aileronIdx }
            val points = path?.let { curves[it.curveIndex]?.points }
            if (path == null || points == null || points.size != 33)
                return refused(notes, warnings, listOf(
                    "${servo.name}: its aileron path has no 33-point curve to solve on \u2014 the factory build will not guess at this program's shape."))
            // Up direction: read from the crow path's larger travel away from rest.
            val crowPath = mixers.firstOrNull { it.funcIndex == crowIdx }
            val crowPoints = crowPath?.let { curves[it.curveIndex]?.points }
            var crowCurve: Int? = null
            /**
             * Crow raises both ailerons, so the sign of the crow curve's larger excursion from its
             * rest value gives this servo's raw up direction. When both ends travel equally far,
             * the -2047 end is used.
             */
            val upSign = if (crowPath != null && crowPoints != null && crowPoints.size == 33) {
                crowCurve = crowPath.curveIndex
                val r = curveValueAt(crowPoints, crowIdx?.let { rests[it] } ?: 0)
                var span = curveValueAt(crowPoints, 2047) - r
                val minus = curveValueAt(crowPoints, -2047) - r
                if (kotlin.math.abs(minus) >= kotlin.math.abs(span)) span = minus
                if (span > 0) +1 else if (span < 0) -1 else 0
            } else 0
            if (upSign == 0)
                return refused(notes, warnings, listOf(
                    "${servo.name}: the file gives no crow path to read this aileron's up direction from \u2014 the factory build will not guess a servo's direction."))
            // The stick end that moves this aileron up.
            val r0 = points[16]
            val travel = if ((curveValueAtD(points, 2047.0) - r0) * upSign > 0) 2047.0 else -2047.0
            plans += AilPlan(servo, path.curveIndex, crowCurve, upSign, travel, ruler)
        }
        val solved = hashMapOf<String, List<Int>>()
        for (plan in plans) {
            val points = curves.getValue(plan.primaryCurve).points
            val r0 = points[16]
            // d0 is the curve's offset at the aileron rest input. Throws are measured from rest,
            // so any offset there must be taken out of the solve.
            val d0 = devAt(points, r0.toDouble(), rest1.toDouble())
            // Targets are in raw units with signs. For example, 10 deg up at a ruler of 20 raw/deg
            // with upSign +1 gives upTarget 200, and 7 deg down gives downTarget -140.
            val upTarget = plan.upSign * ailUp * plan.ruler
            val downTarget = -plan.upSign * ailDown * plan.ruler
            // The down throw is solved at a shortened stick input. For example, upInput 2047 with
            // diffPct 30 gives downInput = -2047 * 0.7 = -1432.9.
            val downInput = -plan.upInput * (1.0 - diffPct / 100.0)
            // The rest offset belongs to whichever side of the curve it falls on. After scaling it
            // moves with that side's factor, so at most one of upSens and downSens is non-null.
            val upSens = if (d0 == 0.0 || (d0 > 0) != (plan.upSign > 0)) null else d0
            val downSens = if (d0 == 0.0 || (d0 > 0) == (plan.upSign > 0)) null else d0
            val kUp: Double
            val kDown: Double
            // With no rest offset, each side scales on its own: k = target / deviation at that
            // side's input.
            if (upSens == null && downSens == null) {
                kUp = upTarget / devAt(points, r0.toDouble(), plan.upInput)
                kDown = downTarget / devAt(points, r0.toDouble(), downInput)
            } else if (upSens != null) {
                kUp = upTarget / (devAt(points, r0.toDouble(), plan.upInput) - upSens)
                kDown = (downTarget + upSens * kUp) / devAt(points, r0.toDouble(), downInput)
            } else {
                kDown = downTarget / (devAt(points, r0.toDouble(), downInput) - downSens!!)
                kUp = (upTarget + downSens * kDown) / devAt(points, r0.toDouble(), plan.upInput)
            }
            // A non-positive factor would flip or flatten one side of the curve, and a non-finite
            // one comes from a zero deviation at the stick end, so either refuses the build.
            if (!kUp.isFinite() || !kDown.isFinite() || kUp <= 0 || kDown <= 0)
                return refused(notes, warnings, listOf(
                    "${plan.servo.name}: the throw solve came out degenerate (up x$kUp, down x$kDown) \u2014 this program's aileron curve cannot be solved to the factory throws from its rest state."))
            val edited = pointsOf(primaryEdits, curves, plan.primaryCurve)!!
            val rC = r0
            // Each point is scaled about the centre value by the factor of the side it lies on.
            // Points exactly at the centre stay where they are. The source is the unedited points,
            // not the working list.
            for (i in edited.indices) {
                val d = points[i] - rC
                val k = if (d == 0) 1.0 else if ((d > 0) == (plan.upSign > 0)) kUp else kDown
                edited[i] = rC + (d * k).roundToInt()
            }
            // compression about rest
            val comp = compressAbout(edited, rC)
            for (i in edited.indices) edited[i] = comp[i]
            // solved keeps each servo's finished primary curve by servo name, for the Speed and
            // Thermal solve.
            solved[plan.servo.name] = edited.toList()
        }

        // ---- Crow: each aileron's crow curve scaled to the butterfly raise ----
        if (bflyCrow != null && crowIdx != null) for (plan in plans) {
            val crowCurveIdx = plan.crowCurve ?: continue
            val crowPointsV = curves.getValue(crowCurveIdx).points
            // The crow curve's excursion is found the same way as for upSign, with its value at
            // the crow rest input taken as the reference.
            val rC = curveValueAt(crowPointsV, rests[crowIdx] ?: 0)
            var span = curveValueAt(crowPointsV, 2047) - rC
            val southSpan = curveValueAt(crowPointsV, -2047) - rC
            if (kotlin.math.abs(southSpan) >= kotlin.math.abs(span)) span = southSpan
            if (span != 0) {
                // The factor makes the larger excursion equal the butterfly raise in raw units.
                // For example, 8 deg at 20 raw/deg is 160 raw, and with an excursion of 200 this
                // gives k = 0.8. A flat crow curve (span 0) is left unedited.
                val k = bflyCrow * plan.ruler / kotlin.math.abs(span)
                val edited = pointsOf(primaryEdits, curves, crowCurveIdx)!!
                val scaled = scaleAboutRestEnd(crowPointsV, rests[crowIdx] ?: 0, k)
                for (i in edited.indices) edited[i] = scaled[i]
            }
        } else if (bflySource?.ailerons?.upMm != null)
            notes += "Crow (butterfly aileron raise): this file has no Crow function to program it on."

        // ---- Flaps: both sides by NAME ----
        if (bflyFlaps != null && flapIdx != null) {
            for (side in listOf(PairEqualize.Side.LEFT, PairEqualize.Side.RIGHT)) {
                val servo = servoOf(servos, ModelSurface.FLAPS, side)
                // A flap is rebuilt only when its servo is found by name and the session measured
                // a positive deploy angle for that side. Each side is handled and noted on its
                // own.
                val meas = measured[ReferenceKey(ModelSurface.FLAPS, side)]?.downDeg?.toDouble()
                if (servo == null || meas == null || meas <= 0.0) {
                    notes += "${side.name.lowercase(Locale.US).replaceFirstChar { it.uppercase() }} flap deploy: no sensor measurement for this flap in the session, so its deploy keeps the file's own programming."
                    continue
                }
                val path = parseMixers(t, servo).firstOrNull { it.funcIndex == flapIdx }
                val points = path?.let { curves[it.curveIndex]?.points }
                if (path == null || points == null || points.size != 33) {
                    notes += "${servo.name} deploy: its flap path has no 33-point curve to solve on, so it keeps the file's own programming."
                    continue
                }
                // The factor is the catalog deploy over the deploy measured on this file. For
                // example, 40 deg wanted against 32 deg measured gives k = 1.25.
                val k = bflyFlaps / meas
                val edited = pointsOf(primaryEdits, curves, path.curveIndex)!!
                val scaled = scaleAboutRestEnd(points, rests[flapIdx] ?: 0, k)
                for (i in edited.indices) edited[i] = scaled[i]
            }
        } else if (bflySource?.flaps?.downMm != null)
            notes += "Flap deploy (butterfly): the catalog publishes a deploy throw but this file has no Flaps function to program it on."

        // ---- Elevator & rudder ----
        tailBuild(measured, notes, rulers, t, rests, servos, curves, primaryEdits,
            ModelSurface.ELEVATOR, elevatorIdx, elevFactory, "Elevator")
        tailBuild(measured, notes, rulers, t, rests, servos, curves, primaryEdits,
            ModelSurface.RUDDER, rudderIdx, rudFactory, "Rudder")

        if (bflySource?.elevator?.downMm != null)
            notes += "Butterfly elevator compensation (${bflySource.elevator!!.downMm} mm): the Comp mixer's transfer cannot be derived from the file alone — its gains keep the file's own values. (The script build set them from a servo-monitor reading; bring one and it can be set exactly.)"

        // ---- Speed and Thermal throws on their own setups ----
        val setupTrims = linkedMapOf(mode0 to differentialSign * diffPct)
        val splitCurves = linkedMapOf<Int, Double>()       // setup -> rate of its setup curve
        val assigned = linkedMapOf<Int, Int>()             // setup -> reserved pass-through curve
        val inUse = referencedCurveIndices(t)
        // Spare curves are pass-throughs that no function references, excluding curve 0. They are
        // handed out in ascending index order, Speed first and then Thermal.
        val spares = curves.values.filter { it.index != 0 && it.index !in inUse && isIdentityPoints(it.points) }
            .map { it.index }.sorted().toMutableList()
        // Speed and Thermal are solved on the left aileron's plan and solved curve. The plans list
        // falls back to its first entry when no plan has the left servo's name.
        val firstPlan = plans.firstOrNull { it.servo.name == left.name } ?: plans.firstOrNull()

        for (mode in listOf("Speed", "Thermal")) {
            val setupIdx = chosenSetups[mode] ?: continue
            // both throws from the mode's own catalog row
            val modeRow = catalogRow(model, mode)
            val mtU = modeRow?.ailerons?.upMm?.let { throwDegrees(it, model.chordAileronMm).toDouble() }
            val mtD = modeRow?.ailerons?.downMm?.let { throwDegrees(it, model.chordAileronMm).toDouble() }
            if (mtU == null || mtD == null) {
                notes += "$mode throws: the catalog publishes no $mode-row aileron throws, so setup $setupIdx keeps the file's own values."
                continue
            }
            val setupData = aileronSetups?.setups?.firstOrNull { it.index == setupIdx }
            // The setup must carry every differential field in FLEX_DIFFERENTIAL_TAGS, or writing
            // the trim would leave some fields unchanged.
            if (setupData == null || setupData.flexDifferentialSpans.size != FLEX_DIFFERENTIAL_TAGS.size) {
                notes += "$mode throws: setup $setupIdx of the Aileron function has no differential fields to write, so it keeps the file's own values."
                continue
            }
            val plan = firstPlan ?: continue
            val points = solved[plan.servo.name] ?: continue
            val rC = curveValueAtD(points, rest1.toDouble())
            val uStar = mtU * plan.ruler
            // A mode can only reduce travel. If the full-stick throw of the solved Normal curve
            // falls short of the mode's up target, no stick rate can reach it.
            if (kotlin.math.abs(curveValueAtD(points, plan.upInput) - rC) < uStar) {
                notes += "$mode throws: the $mode up target ($mtU deg) exceeds what the Normal-programmed aileron travel reaches, so setup $setupIdx keeps the file's own values."
                continue
            }
            // stick rate at which the up throw reaches the mode's target
            val k = bisectRoot({ rate -> abs(curveValueAtD(points, plan.upInput * rate) - rC) - uStar }, 0.05, 1.0)
            val downSign = if (plan.upInput > 0) -1.0 else 1.0
            // down-stick input at which the down throw reaches the mode's target
            val rD = bisectRoot({ input -> abs(curveValueAtD(points, downSign * input) - rC) - mtD * plan.ruler }, 0.0, 2047.0 * k)
            // The differential is the share of the rate-limited travel the down side does not use.
            // For example, k = 0.8 gives 1637.6, and rD = 1146 gives 100*(1 - 0.700), about 30.
            val diffPctS = (100.0 * (1.0 - rD / (2047.0 * k))).roundToInt()

            // A rate at or near full travel, or a non-numeric one, needs no setup curve. Only the
            // differential is written.
            if (!(k < 0.999)) {
                setupTrims[setupIdx] = diffPctS * differentialSign
                continue
            }
            val spare = spares.removeFirstOrNull()
            if (spare == null) {
                notes += "$mode throws: no spare pass-through curve is free in this file for the setup curve, so setup $setupIdx keeps the file's own values."
                continue
            }
            val curvePts = pointsOf(primaryEdits, curves, spare)!!
            // The spare curve becomes a straight line scaled by k. Point i goes to (i*4094/32 -
            // 2047)*k, so with k = 0.8 the ends are at -1638 and +1638 and point 16 is at 0.
            for (i in curvePts.indices) curvePts[i] = ((i * 4094.0 / 32.0 - 2047.0) * k).roundToInt()
            splitCurves[setupIdx] = k
            assigned[setupIdx] = spare
            setupTrims[setupIdx] = diffPctS * differentialSign
            chosenSetups[mode] = setupIdx
        }

        // ---- The edit list ----
        val edits = ArrayList<Triple<Int, Int, String>>()
        val nameSpan = valueSpan(t, "Modelname", 0, t.length)
            ?: return refused(notes, warnings, listOf("This file has no <Modelname> to set."))
        edits += Triple(nameSpan.first, nameSpan.last + 1, escapeXml(modelName.trim()))
        // Curves whose working list still equals the parsed points are dropped, so only real
        // changes are written or reported.
        val realCurveEdits = primaryEdits.filter { (i, pts) -> curves[i]?.points != pts }
        edits += curvePointEdits(t, realCurveEdits)
        val finalSetups = parseFunctionSetups(t).firstOrNull { it.index == aileronIdx }
        for ((setupIdx, diff) in setupTrims) {
            val data = finalSetups?.setups?.firstOrNull { it.index == setupIdx } ?: continue
            for (tag in FLEX_DIFFERENTIAL_TAGS) {
                val span = data.flexDifferentialSpans[tag] ?: continue
                // A field is rewritten only when its current value differs from the target, so
                // matching values produce no edit.
                if (data.flexDifferential[tag] != diff) edits += Triple(span.first, span.last + 1, diff.toString())
            }
        }
        for ((setupIdx, curveIdx) in assigned) {
            val data = finalSetups?.setups?.firstOrNull { it.index == setupIdx } ?: continue
            val span = data.curveIdxSpan ?: continue
            if (data.curveIdx != curveIdx) edits += Triple(span.first, span.last + 1, curveIdx.toString())
        }
        // drop modes whose setup received no throws
        for (mode in listOf("Speed", "Thermal")) {
            val setupIdx = chosenSetups[mode] ?: continue
            if (setupIdx !in setupTrims) chosenSetups.remove(mode)
        }

        // Replacements run from the highest start offset down. Each one changes only text after
        // the offsets still to be applied, so those offsets stay valid.
        val outText = edits.sortedByDescending { it.first }
            .fold(StringBuilder(t)) { sb, (s, e, r) -> sb.replace(s, e, r) }.toString()
        // armPerModeFunctions runs on the edited text, and its output is what gets graded and
        // returned.
        val (armed, armNotes) = armPerModeFunctions(outText)
        val outBytes = armed.toByteArray(Charsets.UTF_8)

        // ---- The build grades itself ----
        val predicted = predictedFactoryThrows(ownFileBytes, outBytes, measured, mode0)
        val breach = mutableListOf<String>()
        for (plan in plans) {
            val up = predDeg(predicted, plan.servo.name) { it.upDeg }
            val down = predDeg(predicted, plan.servo.name) { it.downDeg }
            // A missing prediction counts as a breach, the same as a throw more than 0.5 deg off
            // the factory value.
            if (up == null || kotlin.math.abs(up - ailUp) > 0.5)
                breach += "${plan.servo.name}: the built file's up throw grades ${up ?: Double.NaN} deg against the factory $ailUp — the build refuses itself."
            if (down == null || kotlin.math.abs(down - ailDown) > 0.5)
                breach += "${plan.servo.name}: the built file's down throw grades ${down ?: Double.NaN} deg against the factory $ailDown — the build refuses itself."
            if (bflyCrow != null) {
                val crow = predDeg(predicted, plan.servo.name) { it.deployDeg }
                if (crow == null || kotlin.math.abs(crow - bflyCrow) > 0.5)
                    breach += "${plan.servo.name}: the built file's crow raise grades ${crow ?: Double.NaN} deg against the factory $bflyCrow — the build refuses itself."
            }
        }
        if (bflyFlaps != null) for (side in listOf(PairEqualize.Side.LEFT, PairEqualize.Side.RIGHT)) {
            val servo = servoOf(servos, ModelSurface.FLAPS, side) ?: continue
            // A flap is graded only when it has a deploy ruler. Without one, its deploy was never
            // measurable.
            rulers[servo.name]?.deployRawPerDeg ?: continue
            val deploy = predDeg(predicted, servo.name) { it.deployDeg }
            if (deploy == null || kotlin.math.abs(deploy - bflyFlaps) > 0.5)
                breach += "${servo.name}: the built file's deploy grades ${deploy ?: Double.NaN} deg against the factory $bflyFlaps — the build refuses itself."
        }
        if (elevFactory != null) {
            val servo = servoOf(servos, ModelSurface.ELEVATOR, null)
            if (servo != null && rulers[servo.name]?.plusRawPerDeg != null) {
                val up = predDeg(predicted, servo.name) { it.upDeg }
                val down = predDeg(predicted, servo.name) { it.downDeg }
                if (up == null || kotlin.math.abs(up - elevFactory.first) > 0.5 ||
                    down == null || kotlin.math.abs(down - elevFactory.second) > 0.5)
                    breach += "${servo.name}: the built file's throws grade ${up ?: Double.NaN} / ${down ?: Double.NaN} deg against the factory ${elevFactory.first} / ${elevFactory.second} — the build refuses itself."
            }
        }
        // Breaches are collected across every surface before refusing, so the refusal lists every
        // failed grade at once.
        if (breach.isNotEmpty())
            return refused(notes, warnings, breach)

        // Curve indices are reported in sorted order, and storedClampNotes compares the original
        // and rebuilt files with the session measurements.
        return FactoryOutcome(outBytes, realCurveEdits.keys.sorted(), chosenSetups, setupTrims, splitCurves,
            predicted, notes, warnings, emptyList(), armNotes,
            storedClampNotes(ownFileBytes, outBytes, measured, mode0))
    }

}
