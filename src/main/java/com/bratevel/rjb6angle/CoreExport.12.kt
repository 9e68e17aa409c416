/*
 * Grades a factory build of a model file against the pilot's own file and the model's catalogue
 * throws, and returns readable failure messages where an empty list means the build passed.
 * factoryGateFailures stops early on failures the build already reported, on an empty build or on
 * a missing setup record. Otherwise it runs every remaining check and collects all messages. The
 * checks cover masked byte comparison, the receiver and security blocks, flight-mode arming,
 * per-surface throws against the spec, the other setups, rest drift, and the shared spoiler and
 * design-language checks. The private helpers pick servo blocks by surface and side, match derived
 * throws by servo name, and list the flight modes marked used.
 */
package com.bratevel.rjb6angle

object CoreExport {

    /**
     * Each entry carries the name shown to users; the factory gate below always grades design
     * language as LENTUS.
     */
    enum class Template(val displayName: String) {
        LENTUS("Lentus"),
        STORK("Stork"),
        SKYPARK("SkyPark Pro"),
        SKYARCH("SkyPark architecture"),
        HANDBUILD("Hand-built design"),
    }

    /**
     * Factory-build acceptance. Everything outside the factory program — receiver binding,
     * failsafes, mixers, every other function — must be the pilot's own file, byte for byte,
     * while the derived factory throws must grade against the model's catalogue spec.
     */
    fun factoryGateFailures(
        ownFileBytes: ByteArray,
        outcome: FactoryOutcome,
        model: ModelThrows,
        measured: Map<ReferenceKey, ReferenceThrow>,
    ): List<String> {
        // Failures the build reported itself are returned on their own, so none of the grading
        // below runs against such a build.
        if (outcome.failures.isNotEmpty()) return outcome.failures
        if (outcome.xml.isEmpty()) return listOf("The factory build produced no file.")
        val fails = ArrayList<String>()
        // Both files are decoded as UTF-8, so the masked comparison and the regex scans work on
        // the same representation.
        val ownText = String(ownFileBytes, Charsets.UTF_8)
        val builtText = String(outcome.xml, Charsets.UTF_8)

        // The key of the first parsed function whose value starts with "Aileron" is the one
        // masked; without such a function nothing can be graded.
        val ailFunc = parseFunctions(ownText).entries.firstOrNull { it.value.startsWith("Aileron") }?.key
            ?: return listOf("The factory build's setup record is incomplete — nothing to grade against.")
        // The Normal setup row feeds the throw prediction and is the baseline the Speed and
        // Thermal setups are compared against.
        val normalRow = outcome.setupRows["Normal"]
            ?: return listOf("The factory build's setup record is incomplete — nothing to grade against.")

        // 1. Everything outside the factory program: mask the aileron function's programmed
        //    parts (setups, curve edits, re-armed flight-mode masks) and compare byte for byte.
        val ownParsedFlags = parseFunctionModeInfo(ownText).associateBy { it.index }
        // Indices whose flight-mode masks differ between the two files are passed as armed
        // functions, so re-arming them does not fail the byte comparison; for example, own fmMask
        // 0 and built fmMask 1 puts that index in the set.
        val diffsMoved = parseFunctionModeInfo(builtText).filter {
            val own = ownParsedFlags[it.index]
            // An index absent from the pilot's file has no basis to count as moved.
            own != null && (own.fmMask != it.fmMask || own.fmDiffMask != it.fmDiffMask)
        }.map { it.index }.toSet()
        // Both texts are masked with identical arguments, so any difference left over lies outside
        // the factory program.
        val maskedOwn = factoryMaskedText(
            ownText, ailFunc,
            setups = outcome.differentialBySetup.keys + outcome.setupCurveScales.keys,
            curveEdits = outcome.curveEdits.toSet(),
            armedFuncs = diffsMoved,
        )
        val maskedBuilt = factoryMaskedText(
            builtText, ailFunc,
            setups = outcome.differentialBySetup.keys + outcome.setupCurveScales.keys,
            curveEdits = outcome.curveEdits.toSet(),
            armedFuncs = diffsMoved,
        )
        if (maskedOwn != maskedBuilt) {
            fails += "The build changed something outside the factory program — a factory build " +
                "may only rename the model, reshape the programmed curves, and write the " +
                "Aileron setups' differential and setup curves. Everything else (binding, " +
                "mixers, failsafes, centres, spoilers) must be the pilot's own file, byte for byte."
        }
        // Receiver binding and security data are checked explicitly, independent of what the
        // masked comparison above covers.
        listOf("RECEIVERMAIN", "SECUREDATA").forEach { tag ->
            val re = Regex("<$tag>.*?</$tag>", RegexOption.DOT_MATCHES_ALL)
            // Only the first block of each tag is compared; when both files lack the tag, both
            // sides are null and the check passes.
            if (re.find(ownText)?.value != re.find(builtText)?.value) {
                fails += "The build changed the file's <$tag> block — the receiver binding " +
                    "and security data are the pilot's own and must survive untouched."
            }
        }
        // Any function whose setups differ per flight mode must have its flight-mode masks armed.
        parseFunctionModeInfo(builtText).forEach { fn ->
            if (fn.differsPerMode && (fn.fmMask == 0 || fn.fmDiffMask == 0)) {
                // This fires when the function differs per mode and either mask is zero; one armed
                // mask alone is not enough.
                fails += "The ${fn.name} function's setups differ per flight mode, but its " +
                    "flight-mode setting is Global — the radio would run its SETUP 0 in every " +
                    "mode and the other setups would never be selected (Ticket #0003's " +
                    "flaperon fault). A factory build arms Single on such a function; this " +
                    "file does not carry that arming."
            }
        }
        // Flight-mode chain checks over the whole build.
        fails += modeChainFailures(outcome.xml)

        // 2. Derived throws against the factory spec.
        val spec = catalogRow(model, "Normal")
        // Catalogue millimetres are converted to degrees with the aileron chord; a missing row or
        // value leaves the spec null and skips the aileron checks below.
        val specUp = spec?.ailerons?.upMm?.let { throwDegrees(it, model.chordAileronMm).toDouble() }
        val specDown = spec?.ailerons?.downMm?.let { throwDegrees(it, model.chordAileronMm).toDouble() }
        // Crow is graded against the model's own butterfly/landing row.
        val ratioRow = model.rows.firstOrNull {
            it.mode.contains("Butterfly", ignoreCase = true) || it.mode.contains("Landing", ignoreCase = true)
        }
        val specCrow = ratioRow?.flaps?.downMm?.let { throwDegrees(it, model.chordFlapMm).toDouble() }
        // The crow raise's spec is the same row's aileron up throw.
        val specCrowRaise = ratioRow?.ailerons?.upMm?.let { throwDegrees(it, model.chordAileronMm).toDouble() }
        val truths = predictedFactoryThrows(ownFileBytes, outcome.xml, measured, normalRow)
        val servos = parseServoBlocks(ownText)
        // Both spec throws are needed; a side with no aileron servo is skipped, but a servo
        // without a derived throw is reported with NaN. The tolerance is 0.5 deg: against a 12.0
        // spec, 12.4 passes and 12.6 fails.
        if (specUp != null && specDown != null) {
            for (side in listOf(PairEqualize.Side.LEFT, PairEqualize.Side.RIGHT)) {
                val servo = findServoBlock(servos, ModelSurface.AILERONS, side) ?: continue
                val truth = findFactoryThrow(truths, servo.name)
                val up = truth?.upDeg
                if (up == null || kotlin.math.abs(up - specUp) > 0.5)
                    fails += "${servo.name}: up throw grades ${up ?: Double.NaN} deg against the factory $specUp."
                val down = truth?.downDeg
                if (down == null || kotlin.math.abs(down - specDown) > 0.5)
                    fails += "${servo.name}: down throw grades ${down ?: Double.NaN} deg against the factory $specDown."
                val crowRaise = truth?.deployDeg
                if (specCrowRaise != null && (crowRaise == null || kotlin.math.abs(crowRaise - specCrowRaise) > 0.5))
                    fails += "${servo.name}: crow raise grades ${crowRaise ?: Double.NaN} deg against the factory $specCrowRaise."
            }
        }
        if (specCrow != null) {
            // The two flap deploys must each grade against the spec and must grade equal.
            val deploys = ArrayList<Double>()
            for (side in listOf(PairEqualize.Side.LEFT, PairEqualize.Side.RIGHT)) {
                val servo = findServoBlock(servos, ModelSurface.FLAPS, side) ?: continue
                // Unlike the ailerons, a flap servo without a derived throw is skipped silently
                // and adds no deploy value.
                val truth = findFactoryThrow(truths, servo.name) ?: continue
                val degs = truth.deployDeg
                if (degs != null) deploys += degs
                if (degs == null || kotlin.math.abs(degs - specCrow) > 0.5)
                    fails += "${servo.name}: deploy grades ${degs ?: Double.NaN} deg against the factory $specCrow."
            }
            // Equality is graded only when both sides produced a deploy: 20.2 and 19.6 against a
            // 20.0 spec each pass, but they differ by 0.6 and fail here.
            if (deploys.size == 2 && kotlin.math.abs(deploys[0] - deploys[1]) > 0.5)
                fails += "Flaps: the built deploys are ${deploys[0]} and ${deploys[1]} deg — a factory build equalizes them on spec, not just near it."
        }
        // Elevator: graded only when both the spec and the built throws are known.
        val elevSpec = spec?.elevator?.let { e ->
            val up = e.upMm?.let { throwDegrees(it, model.chordElevatorMm).toDouble() }
            val dn = e.downMm?.let { throwDegrees(it, model.chordElevatorMm).toDouble() }
            // The elevator spec exists only when both the up and down throws are catalogued.
            if (up != null && dn != null) up to dn else null
        }
        if (elevSpec != null) {
            val servo = findServoBlock(servos, ModelSurface.ELEVATOR, null)
            val truth = servo?.let { findFactoryThrow(truths, it.name) }
            val up = truth?.upDeg
            val dn = truth?.downDeg
            // No message is produced when either built throw is unknown; a non-null throw implies
            // the servo was found, which is what the `!!` below relies on.
            if (up != null && dn != null && (kotlin.math.abs(up - elevSpec.first) > 0.5 || kotlin.math.abs(dn - elevSpec.second) > 0.5))
                fails += "${servo!!.name}: throws grade $up / $dn deg against the factory ${elevSpec.first} / ${elevSpec.second}."
        }

        // 3. The other factory setups' aileron throws, graded where their setup row differs
        //    from the Normal one.
        for (setupName in listOf("Speed", "Thermal")) {
            // A setup is skipped when it is absent, identical to Normal, has no catalogue row, or
            // lacks either aileron target.
            val row = outcome.setupRows[setupName] ?: continue
            if (row == normalRow) continue
            val modeRow = catalogRow(model, setupName) ?: continue
            val upTarget = modeRow.ailerons?.upMm?.let { throwDegrees(it, model.chordAileronMm).toDouble() } ?: continue
            val dnTarget = modeRow.ailerons?.downMm?.let { throwDegrees(it, model.chordAileronMm).toDouble() } ?: continue
            for ((name, ud) in aileronDegForSetup(ownText, builtText, measured, row)) {
                // These setups use a wider 0.75 deg tolerance than the Normal grading.
                if (kotlin.math.abs(ud.first - upTarget) > 0.75 || kotlin.math.abs(ud.second - dnTarget) > 0.75)
                    fails += "$name (${setupName} setup): throws grade ${ud.first} / ${ud.second} deg against the factory $upTarget / $dnTarget."
            }
        }

        // 4. Rest positions must not move: each servo's rest in the build must match the
        //    pilot's within tolerance.
        val ownCurve = parseCurves(ownText)
        val builtCurve = parseCurves(builtText)
        val ownRest = restInputs(ownText, ownCurve)
        val builtRest = restInputs(builtText, builtCurve)
        // Built servos are keyed by index, so each of the pilot's servos is paired with the built
        // servo at the same index.
        val servoByIndex = parseServoBlocks(builtText).associateBy { it.index }
        for (pair in servos) {
            val surface = surfaceForServoName(pair.name) ?: continue
            val built = servoByIndex[pair.index] ?: continue
            // Drift is the built sum minus the pilot's sum: 35 on an aileron fails (over 30),
            // while 2 on another surface passes because only values strictly above the tolerance
            // fail.
            val drift = servoSum(builtText, built, builtCurve, builtRest) -
                servoSum(ownText, pair, ownCurve, ownRest)
            // ±30 raw for aileron servos, ±2 elsewhere.
            val tolerance = if (surface == ModelSurface.AILERONS) 30 else 2
            if (kotlin.math.abs(drift) > tolerance)
                fails += "${pair.name}: its rest position moved $drift raw in the build — a factory build solves throws FROM rest and must not move it."
        }

        // 5. Spoiler carry rule on the build.
        fails += spoilerCarryFailures(ownFileBytes, ExportOutcome(outcome.xml, emptyList()))
        // 6. Design language, graded as a Lentus build.
        fails += designLanguageFailures(ownFileBytes, ExportOutcome(outcome.xml, emptyList()), Template.LENTUS)
        return fails
    }

    /**
     * When names repeat, the first match wins.
     */
    private fun findFactoryThrow(truths: List<FactoryThrow>, name: String): FactoryThrow? =
        truths.firstOrNull { it.servoName == name }

    /**
     * A null side matches any side, which is how the elevator is looked up.
     */
    private fun findServoBlock(servos: List<ServoBlock>, surface: ModelSurface, side: PairEqualize.Side?): ServoBlock? =
        servos.firstOrNull {
            surfaceForServoName(it.name) == surface &&
                (side == null || factoryServoSide(it.name) == side)
        }

    /** Flight-mode indices flagged used; index 0 when none is. */
    private fun usedFlightModeIndices(text: String): List<Int> {
        val out = ArrayList<Int>()
        var cursor = 0
        while (true) {
            val begin = text.indexOf("<FLIGHTMODE>", cursor)
            if (begin < 0) break
            val close = text.indexOf("</FLIGHTMODE>", begin)
            // An unclosed block ends the scan; blocks after it are not read.
            if (close < 0) break
            // The cursor moves past the closing tag before the values are read, so each lookup is
            // bounded to this one block.
            cursor = close + "</FLIGHTMODE>".length
            val index = valueSpan(text, "Index", begin, cursor)?.let { text.substring(it).trim().toIntOrNull() }
            val isUsed = valueSpan(text, "IsUsed", begin, cursor)?.let { text.substring(it).trim().toIntOrNull() }
            // Only IsUsed equal to exactly 1 counts, and a block whose Index does not parse is
            // dropped.
            if (index != null && isUsed == 1) out.add(index)
        }
        // With no used mode found, the result falls back to a single index 0, so callers always
        // get at least one entry.
        return out.ifEmpty { listOf(0) }
    }

}
