/*
 * Turns a model template's UTF-8 text into an exported model by collecting character-span edits,
 * each a triple of start, exclusive end and replacement text, all measured against one unchanged
 * string. The edits are then applied in descending start order, so a replacement of a different
 * length never shifts a span that has not been applied yet. build gathers edits for the name, wing
 * servos, curves, travel, differential, endpoints and centres, applies them, and then, for
 * templates that are not known-good, reparses the result in enforceHardLimits to clamp centres and
 * compress curves. Last, it predicts the aileron and flap throws twice, from the stored curves and
 * from the live ones, and reports servos whose two results disagree.
 */
package com.bratevel.rjb6angle

/**
 * Builds the export of a model template: applies curve and servo edits, enforces the
 * radio's limits and predicts the resulting throws.
 */
object CoreExport {

    /**
     * build applies the differential only when the aileron function has exactly as many flex
     * differential spans as this list has tags.
     */
    private val FLEX_DIFFERENTIAL_TAGS: List<String>

    /** The templates the export knows the servo layout of. */
    enum class Template(val displayName: String) {
        LENTUS("Lentus"),
        STORK("Stork"),
        SKYPARK("SkyPark Pro"),
        SKYARCH("SkyPark architecture"),
        HANDBUILD("Hand-built design"),
    }

    /** Text edits that replace each changed point of the given curves with its new value. */
    private fun curvePointEdits(text: String, transforms: Map<Int, List<Int>>): List<Triple<Int, Int, String>> {
        // An empty map returns before the text is parsed.
        if (transforms.isEmpty()) return emptyList()
        val curves = parseCurves(text)
        val edits = mutableListOf<Triple<Int, Int, String>>()
        for ((i, points) in transforms) {
            // A curve index that is absent from the text is skipped without an edit.
            val block = curves[i] ?: continue
            for (p in points.indices) {
                // Only points whose value differs produce an edit. For example, a transform of [0,
                // 100, …] against stored points [0, 90, …] gives a single edit, at point 1.
                if (points[p] == block.points[p]) continue
                val span = block.pointSpans[p]
                // Spans are inclusive IntRanges, so adding 1 gives the exclusive end that
                // StringBuilder.replace expects.
                edits.add(Triple(span.first, span.last + 1, points[p].toString()))
            }
        }
        return edits
    }

    /**
     * Reparses the already-edited text, so its limits apply to the results of every edit that
     * build made earlier.
     */
    private fun enforceHardLimits(text: String): String {
        val curves = parseCurves(text)
        val newPoints = HashMap<Int, MutableList<Int>>() // working copies of the curves to rewrite
        val servoEdits = mutableListOf<Triple<Int, Int, String>>()
        // If several clamped servos share their first mixer curve, this makes sure the curve is
        // shifted only once, by the first servo's delta.
        val curveOfServo = HashSet<Int>() // curves already shifted

        // Servo centres beyond ±200 are clamped; the clamped-off amount moves into the
        // servo's first mixer curve.
        for (servo in parseServoBlocks(text)) {
            if (kotlin.math.abs(servo.centre) <= 200) continue
            val newCentre = servo.centre.coerceIn(-200, 200)
            // For example, a centre of 260 becomes 200 with a delta of 60, which is added to every
            // point of the curve; a centre of -250 becomes -200 with a delta of -50.
            val delta = servo.centre - newCentre
            // The centre is clamped even when the servo has no mixer, in which case the removed
            // amount is not moved anywhere.
            servo.centreSpan?.let { servoEdits.add(Triple(it.first, it.last + 1, newCentre.toString())) }
            val mixer = parseMixers(text, servo).firstOrNull() ?: continue
            if (!curveOfServo.add(mixer.curveIndex)) continue
            // pointsOf returns null for a curve that does not have 33 points, so such a curve is
            // not shifted.
            pointsOf(newPoints, curves, mixer.curveIndex)?.let { pts -> for (p in pts.indices) pts[p] += delta }
        }

        // Curves with a point beyond ±2047 are compressed about their centre point.
        val toFix = HashSet(newPoints.keys)
        for ((i, c) in curves) {
            if (c.points.any { kotlin.math.abs(it) > 2047 }) toFix.add(i)
        }
        for (i in toFix) {
            val pts = pointsOf(newPoints, curves, i) ?: continue
            // Index 16 is the middle point of a 33-point curve and serves as the centre for the
            // compression.
            val peak = pts[16]
            if (pts.any { kotlin.math.abs(it) > 2047 }) {
                val fixed = compressAbout(pts, peak)
                // The results are copied into the same list so that the working copy in newPoints
                // holds them.
                for (p in pts.indices) pts[p] = fixed[p]
            }
        }

        // Keeps only the curves whose working copy ended up different from the parsed points.
        val modified = newPoints.filterKeys { it !in curves || newPoints[it] != curves[it]?.points }
        val pointEdits = curvePointEdits(text, modified)
        val allEdits = servoEdits + pointEdits
        // When there is nothing to change, the input string is returned as it is.
        if (allEdits.isEmpty()) return text
        val out = StringBuilder(text)
        for ((start, end, replacement) in allEdits.sortedByDescending { it.first }) {
            out.replace(start, end, replacement)
        }
        return out.toString()
    }

    /** Working copy of a 33-point curve's points, shared across edits. */
    private fun pointsOf(
        new: HashMap<Int, MutableList<Int>>,
        curves: Map<Int, CurveBlock>,
        id: Int,
    ): MutableList<Int>? {
        // Returning the existing copy makes a shift and a later compression of the same curve add
        // up on one list.
        new[id]?.let { return it }
        val pts = curves[id]?.points ?: return null
        // Callers treat null as a reason to skip, so curves that do not have 33 points are never
        // rewritten.
        if (pts.size != 33) return null
        return pts.toMutableList().also { new[id] = it }
    }

    /**
     * Returns the exported bytes together with reports of the servo changes, centre changes, wing
     * servos, modified curves, travel swaps, differential, unbooked offsets, predicted throws and
     * stored/live mismatches.
     */
    fun build(
        templateBytes: ByteArray,
        modelName: String,
        scales: Map<ModelSurface, CockpitSxExport.SurfaceScale>,
        template: Template = Template.LENTUS,
        sideScales: Map<ModelSurface, Map<PairEqualize.Side, CockpitSxExport.SurfaceScale>> = emptyMap(),
        vTailScales: Map<PairEqualize.Side, CockpitSxExport.SurfaceScale> = emptyMap(),
        wingServoReversed: Boolean = false,
        pathSigns: PathSigns = PathSigns.EXPLORER,
        differentialPct: Int? = null,
        crowSpecDeg: Float? = null,
        centreCorrections: Map<String, Int> = emptyMap(),
    ): ExportOutcome {
        // Every span collected below is an index into this string.
        val text = String(templateBytes, Charsets.UTF_8)
        val edits = mutableListOf<Triple<Int, Int, String>>()

        // Model name, XML-escaped.
        val nameSpan = valueSpan(text, "Modelname", 0, text.length)
        // require throws IllegalArgumentException when the name element is missing, so nothing is
        // exported.
        require(nameSpan != null) { "template has no <Modelname>" }
        edits.add(Triple(nameSpan.first, nameSpan.last + 1, escapeXml(modelName.trim())))

        // Wing servo normalisation is skipped when the wing servos are reversed.
        val wingIndices = if (wingServoReversed) emptyList<Int>() else {
            // When the wing servos are reversed, normalisation is skipped and the reported wing
            // indices are empty.
            val (wingEdits, wingIdx) = wingNormalizationEdits(text, template)
            edits.addAll(wingEdits)
            wingIdx
        }

        // Only SKYARCH and HANDBUILD get curve transforms; the report lists the transformed curve
        // ids in ascending order.
        val modifiedCurveIds: List<Int> = when (template) {
            Template.SKYARCH -> {
                val xforms = skyarchCurveTransforms(
                    text,
                    scales,
                    sideScales,
                    pathSigns,
                )
                edits.addAll(curvePointEdits(text, xforms))
                xforms.keys.sorted()
            }
            Template.HANDBUILD -> {
                val xforms = handbuildCurveTransforms(text, scales, sideScales, crowSpecDeg)
                edits.addAll(curvePointEdits(text, xforms))
                xforms.keys.sorted()
            }
            else -> emptyList()
        }

        var travelNormalized: List<String> = emptyList()
        // The travel swap runs only for a hand-built template with reversed wing servos, which is
        // the case where the wing normalisation above was skipped.
        if (template == Template.HANDBUILD && wingServoReversed) {
            val (travelEdits, travelNames) = funcTravelSwapEdits(text, template)
            edits.addAll(travelEdits)
            travelNormalized = travelNames
        }

        // Aileron differential: DifferentialMode is set to 2 and every flex differential
        // tag gets the requested percentage.
        var appliedDifferential: Int? = null
        // Known-good templates never get a differential, and appliedDifferential then stays null.
        if (differentialPct != null && !isKnownGood(template)) {
            // Takes the first function whose name begins with "Aileron".
            val aileron = parseFunctionBlocks(text).firstOrNull {
                it.name.startsWith("Aileron")
            }
            val cmDiffAt = aileron?.controlDifferentialSpan
            // If any of the required fields is missing, nothing is edited and no differential is
            // reported.
            if (aileron == null || cmDiffAt == null ||
                    aileron.flexDifferentialSpans.size != FLEX_DIFFERENTIAL_TAGS.size
            ) {
                appliedDifferential = null // template missing the differential fields
            } else {
                if (aileron.controlDifferential != 2) {
                    // The mode field is edited only when it is not already 2.
                    edits.add(Triple(cmDiffAt.first, cmDiffAt.last + 1, "2"))
                }
                for (tag in FLEX_DIFFERENTIAL_TAGS) {
                    val span = aileron.flexDifferentialSpans[tag] ?: continue
                    if (aileron.flexDifferential[tag] == differentialPct) continue
                    edits.add(Triple(span.first, span.last + 1, differentialPct.toString()))
                }
                // The percentage is reported as applied even when every field already held it and
                // no edit was needed.
                appliedDifferential = differentialPct
            }
        }

        // Known-good templates: rescale the surface servo endpoints.
        val changes = mutableListOf<ServoChange>()
        if (isKnownGood(template)) {
            for (servo in parseServoBlocks(text)) {
                val target = servoTarget(template, servo.name)
                // Servos without a surface that are not V-tail panels keep their endpoints.
                if (target.surface == null && !target.vTailPanel) continue
                val scale = scaleFor(target, scales, sideScales, vTailScales) ?: continue
                // V-tail panels have no surface of their own and are reported as ELEVATOR.
                val surface = target.surface ?: ModelSurface.ELEVATOR // V-tail panels
                val newMin = scaleEndpoint(servo.minValue, scale.scaleMinus)
                val newMax = scaleEndpoint(servo.maxValue, scale.scalePlus)
                // A servo whose scaled endpoints equal the old ones produces neither an edit nor a
                // report entry.
                if (newMin == servo.minValue && newMax == servo.maxValue) continue
                changes.add(ServoChange(
                    servo.index, servo.name, surface,
                    servo.minValue, servo.maxValue, newMin, newMax,
                ))
                if (newMin != servo.minValue) {
                    edits.add(Triple(servo.minSpan.first, servo.minSpan.last + 1, newMin.toString()))
                }
                if (newMax != servo.maxValue) {
                    edits.add(Triple(servo.maxSpan.first, servo.maxSpan.last + 1, newMax.toString()))
                }
            }
        }

        // Servo centre corrections, booked into the stored centre field through
        // CentreDesign.planCoreBooking; what cannot be booked is reported per servo.
        val centreChanges = mutableListOf<CentreChange>()
        val unbookedOffsets = mutableMapOf<String, Int>()
        // Because this check is the inverse of the one for endpoint scaling, centre corrections
        // and endpoint scaling never both apply to the same template.
        if (centreCorrections.isNotEmpty() && !isKnownGood(template)) {
            for (servo in parseServoBlocks(text)) {
                val offset = centreCorrections[servo.name] ?: continue
                // Zero offsets are skipped, and correction names that match no servo are ignored.
                if (offset == 0) continue
                val span = servo.centreSpan ?: continue
                // The plan gives the new stored centre field and the raw remainder that could not
                // be booked into it.
                val plan = CentreDesign.planCoreBooking(servo.centre, offset, null)
                if (plan.centreField != servo.centre) {
                    edits.add(Triple(span.first, span.last + 1, plan.centreField.toString()))
                    centreChanges.add(CentreChange(
                        servo.index, servo.name,
                        servoTarget(template, servo.name).surface,
                        servo.centre, plan.centreField,
                    ))
                }
                // An unbooked remainder is reported even when the centre field itself did not
                // change.
                if (plan.unbookedRaw != 0) unbookedOffsets[servo.name] = plan.unbookedRaw
            }
        }

        // Apply back to front so earlier offsets stay valid.
        val out = StringBuilder(text)
        for ((start, end, replacement) in edits.sortedByDescending { it.first }) {
            out.replace(start, end, replacement)
        }
        var exported = out.toString()

        // Enforce the radio's limits across the whole model.
        if (!isKnownGood(template)) exported = enforceHardLimits(exported)

        val predicted = computePredictedThrows(exported, template)
        // Predicts a second time from the curves as parsed, without the stored clamping.
        val livePredicted = computePredictedThrows(exported, template, stored = false)
        val mismatches = mutableListOf<String>()
        for (stored in predicted) {
            // A stored prediction that has no live counterpart with the same servo name is not
            // compared.
            val liveOne = livePredicted.firstOrNull { it.servoName == stored.servoName } ?: continue
            val diffs = mutableListOf<String>()
            fun cmp(label: String, s: Double?, ll: Double?) {
                if (s == null || ll == null) return
                // A null angle skips the comparison. For example, 12.34° against 12.41° differ by
                // 0.07, which is more than 0.05, and give "up 12.3° stored vs 12.4° live".
                if (kotlin.math.abs(s - ll) > 0.05) diffs.add("$label %.1f° stored vs %.1f° live".format(s, ll))
            }
            cmp("up", stored.plusDeg, liveOne.plusDeg)
            cmp("down", stored.minusDeg, liveOne.minusDeg)
            // The raw check, with a tolerance of 8, is used only when the angles raised no
            // difference.
            if (diffs.isEmpty() && (kotlin.math.abs(stored.plusRaw - liveOne.plusRaw) > 8 ||
                    kotlin.math.abs(stored.minusRaw - liveOne.minusRaw) > 8)) {
                diffs.add("the stored throw differs from the live command")
            }
            if (diffs.isNotEmpty()) {
                // Each servo gets one message, with its differences joined by commas.
                mismatches.add("${stored.servoName}: ${diffs.joinToString(", ")} — the radio stores curve points clamped to ±2047, so the predictions show the stored throw (Ticket #0003).")
            }
        }
        return ExportOutcome(
            exported.toByteArray(Charsets.UTF_8), changes, wingIndices, centreChanges,
            modifiedCurveIds, travelNormalized, appliedDifferential, unbookedOffsets,
            predicted, mismatches,
        )
    }

    /**
     * Predicted full-stick throws of the aileron and flap servos, from the stored
     * (clamped) curves or from the live ones.
     */
    private fun computePredictedThrows(
        text: String,
        template: Template,
        stored: Boolean = true,
    ): List<PredictedThrow> {
        // The stored mode sends the parsed curves through storedCurveMap, while the live mode uses
        // them directly.
        val curves = if (stored) storedCurveMap(parseCurves(text)) else parseCurves(text)
        val functions = parseFunctions(text)
        val rest = restInputs(text, curves)
        val result = ArrayList<PredictedThrow>()
        for (servo in parseServoBlocks(text)) {
            val target = servoTarget(template, servo.name)
            val surface = target.surface
            // Only aileron and flap servos get a prediction.
            if (surface == null || surface != ModelSurface.AILERONS && surface != ModelSurface.FLAPS) continue
            // Uses the first mixer whose function is the primary one for the surface; a servo
            // without such a mixer is skipped.
            val mixer = parseMixers(text, servo).firstOrNull { m ->
                val name = functions[m.funcIndex]
                name != null && isPrimaryFunction(name, surface)
            } ?: continue
            // Throw relative to the rest position, with the primary function at full ±.
            val restSum = servoSum(text, servo, curves, rest)
            // Adding the pair replaces that function's entry in the rest inputs. For example, a
            // rest sum of 100 and a full-plus sum of 900 give plusRaw = 800.
            val plusRaw = servoSum(text, servo, curves, rest + (mixer.funcIndex to 2047)) - restSum
            val minusRaw = servoSum(text, servo, curves, rest + (mixer.funcIndex to -2047)) - restSum
            val points = curves[mixer.curveIndex]?.points
            val reference = referenceThrow(template, ReferenceKey(surface, target.side))
            result.add(PredictedThrow(
                servo.name, surface, plusRaw, minusRaw,
                degFor(points, reference, rest, mixer, plusRaw),
                degFor(points, reference, rest, mixer, minusRaw),
                plusRaw * 125.0 / 2047.0,
                minusRaw * 125.0 / 2047.0,
            ))
        }
        return result
    }
}
