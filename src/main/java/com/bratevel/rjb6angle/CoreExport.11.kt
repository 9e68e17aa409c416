/*
 * Holds the private helpers an export uses to turn measured reference throws into curve edits, and
 * to mask a file's changeable values so two files can be compared on everything else. The helpers
 * share `curvePoints`, a map of working 33-point curves: `pointsOf` seeds an entry from the file
 * the first time a curve is touched, and later steps such as `tailBuild` write into that same
 * list. `tailBuild` finds the servo for a surface, checks it has a reference throw and a symmetric
 * factory angle, then scales the curve on that servo's path. When an export is refused,
 * `refusedFactory` returns an empty byte array with the collected messages.
 */
package com.bratevel.rjb6angle

import kotlin.math.abs
import kotlin.math.roundToInt

object CoreExport {

    /**
     * The refusal result: an empty file carrying the collected notes, refusals and warnings.
     */
    private fun refusedFactory(
        notProgrammed: ArrayList<String>,
        refused: ArrayList<String>,
        warnings: ArrayList<String>,
    ): FactoryOutcome = FactoryOutcome(
        ByteArray(0),
        notProgrammed = notProgrammed,
        refused = refused,
        warnings = warnings,
    )

    /**
     * The servo the map names for one surface — and, when [side] is given, that side.
     */
    private fun servoOf(servos: List<ServoBlock>, surface: ModelSurface, side: PairEqualize.Side?): ServoBlock? =
        servos.firstOrNull { block ->
            surfaceForServoName(block.name) == surface &&
                (side == null || factoryServoSide(block.name) == side)
        }

    /**
     * The working 33-point copy of one curve, in input order. A curve an earlier step already
     * edited resolves to that edit; one never yet touched resolves to the curve exactly as it
     * stands in the file.
     *
     * Null when the curve cannot be read as 33 points.
     */
    private fun pointsOf(
        curvePoints: HashMap<Int, MutableList<Int>>,
        curvesOf: Map<Int, CurveBlock>,
        curveIndex: Int,
    ): MutableList<Int>? {
        // A cached entry wins, so every caller gets the same mutable list and edits made through
        // it persist for later steps.
        curvePoints[curveIndex]?.let { return it }
        // An unknown curve index yields null.
        val fromFile = curvesOf[curveIndex]?.points ?: return null
        if (fromFile.size != 33) return null
        // The list is copied and stored before it is returned, so the first caller's edits land in
        // the map and the file's `CurveBlock` list stays untouched.
        return fromFile.toMutableList().also { curvePoints[curveIndex] = it }
    }

    /**
     * Deviation of a working curve from [goal] at one stick value. Positive means "curved above the goal".
     */
    private fun deviationAt(curve: List<Int>, goal: Double, stickPct: Double): Double =
        curveValueAtD(curve, stickPct) - goal

    /**
     * Solve one tail surface: scale its curve around the point the function currently sits at, so a
     * full throw reaches the factory angle measured against the session's reference throws.
     * Anything that cannot be solved is left as the file has it, with a note in [notProgrammed].
     */
    private fun tailBuild(
        references: Map<ReferenceKey, ReferenceThrow>,
        notProgrammed: ArrayList<String>,
        rulers: Map<String, ServoRuler>,
        text: String,
        funcValues: Map<Int, Int>,
        servos: List<ServoBlock>,
        curves: Map<Int, CurveBlock>,
        curvePoints: HashMap<Int, MutableList<Int>>,
        surface: ModelSurface,
        funcIndex: Int?,
        factoryDeg: Pair<Double, Double>?,
        label: String,
    ) {
        // A missing factory angle or function index returns silently, with no note.
        if (factoryDeg == null || funcIndex == null) return
        val block = servoOf(servos, surface, null) ?: return
        // Tail references are keyed with a null side. With side null, `servoOf` above takes the
        // first servo on that surface from either side.
        val reference = references[ReferenceKey(surface, null)]
        if (reference?.upDeg == null || reference.downDeg == null) {
            notProgrammed.add(
                "$label: the session carried no $label sensor, so there is no ruler for it \u2014 it keeps the file's own programming. One capture makes it programmable."
            )
            return
        }
        // The tolerance is 0.01 degrees: 20.0 / 20.005 passes, while 20 / 18 is refused.
        if (abs(factoryDeg.first - factoryDeg.second) > 0.01) {
            notProgrammed.add(
                "$label: the factory throws are asymmetric (${factoryDeg.first} / ${factoryDeg.second} deg) and the file does not say which raw side is surface-up for the tail \u2014 not programmed rather than guessed."
            )
            return
        }
        // A servo with no ruler is skipped without a note.
        val ruler = rulers[block.name] ?: return
        // Only the first mixer entry on this servo driven by `funcIndex` is used.
        val entry = parseMixers(text, block).firstOrNull { it.funcIndex == funcIndex }
        val points = entry?.let { curves[it.curveIndex]?.points }
        if (entry == null || points == null || points.size != 33) {
            notProgrammed.add("$label: its path has no 33-point curve to solve on, so it keeps the file's own programming.")
            return
        }
        // The curve value at the function's current input is the centre the throws are scaled around.
        val center = curveValueAt(points, funcValues[funcIndex] ?: 0)
        // The null checks above guarantee both reference angles are present here.
        val upDeg = reference.upDeg!!.toDouble()
        val downDeg = reference.downDeg!!.toDouble()
        // If the centre sits at the curve's highest or lowest point, one headroom is zero and the
        // curve is left unchanged, with no note.
        val headroomPlus = (points.maxOrNull() ?: center) - center
        val headroomMinus = center - (points.minOrNull() ?: center)
        val plusDeg = if (ruler.upIsPlus) upDeg else downDeg
        val minusDeg = if (ruler.upIsPlus) downDeg else upDeg
        // Both scales divide `factoryDeg.first`, because the check above already required the two
        // factory throws to match. For example, with factory 20, measured plus 25 and measured
        // minus 16, plusScale is 0.8 and minusScale is 1.25.
        val plusScale = factoryDeg.first / plusDeg
        val minusScale = factoryDeg.first / minusDeg
        if (headroomPlus > 0 && headroomMinus > 0) {
            // This cannot be null, since the file's curve was confirmed to have 33 points and any
            // cached entry is returned as is.
            val working = pointsOf(curvePoints, curves, entry.curveIndex)!!
            for (i in working.indices) {
                // Offsets come from the file's points, not the working copy, so any earlier edit
                // to this curve is overwritten.
                val offset = points[i] - center
                val scale = if (offset > 0) plusScale else if (offset < 0) minusScale else 1.0
                // With centre 0 and the scales above, a point at 500 becomes 400 and a point at
                // -300 becomes -375; points equal to the centre stay put.
                working[i] = (offset * scale).roundToInt() + center
            }
        }
    }

    /** How far the curve at the scaled up input misses [goal], beyond [allowance]. */
    private fun upOvershoot(curve: List<Int>, upInput: Double, goal: Double, allowance: Double, scale: Double): Double =
        abs(curveValueAtD(curve, upInput * scale) - goal) - allowance

    /** How far the curve at the scaled input misses [goal], beyond [allowance] times [ruler]. */
    private fun downOvershoot(
        curve: List<Int>,
        input: Double,
        goal: Double,
        allowance: Double,
        ruler: Double,
        scale: Double,
    ): Double =
        abs(curveValueAtD(curve, input * scale) - goal) - allowance * ruler

    /** The predicted degrees for one servo, or null when no factory throw names it. */
    private fun predDeg(
        throws: List<FactoryThrow>,
        servoName: String,
        pick: (FactoryThrow) -> Double?,
    ): Double? = throws.firstOrNull { it.servoName == servoName }?.let(pick)

    /**
     * The file text with every value this export may change replaced by a mask character, so two
     * files can be compared on everything else.
     */
    private fun factoryMaskedText(
        text: String,
        ailFuncIndex: Int,
        setups: Set<Int>,
        curveEdits: Set<Int>,
        armedFuncs: Set<Int> = emptySet(),
    ): String {
        // Each triple holds start, exclusive end and mask text; parsed spans use inclusive ends,
        // hence the +1.
        val spans = ArrayList<Triple<Int, Int, String>>()
        // The model name is masked whenever it is found.
        valueSpan(text, "Modelname", 0, text.length)?.let { spans.add(Triple(it.first, it.last + 1, "\u00a7")) }
        val curves = parseCurves(text)
        // Curve indices absent from the file are skipped.
        for (index in curveEdits) {
            val block = curves[index] ?: continue
            for (span in block.pointSpans) {
                spans.add(Triple(span.first, span.last + 1, "\u00a7"))
            }
        }
        if (armedFuncs.isNotEmpty()) {
            // Only functions in `armedFuncs` have their `fmMaskSpan` and `fmDiffMaskSpan` masked.
            for (info in parseFunctionModeInfo(text)) {
                if (info.index in armedFuncs) {
                    info.fmMaskSpan?.let { spans.add(Triple(it.first, it.last + 1, "\u00a7")) }
                    info.fmDiffMaskSpan?.let { spans.add(Triple(it.first, it.last + 1, "\u00a7")) }
                }
            }
        }
        // Setup spans are masked only for the function at `ailFuncIndex`, and only for setups
        // whose index is in `setups`.
        val ailSetups = parseFunctionSetups(text).firstOrNull { it.index == ailFuncIndex }
        if (ailSetups != null) {
            for (fields in ailSetups.setups) {
                if (fields.index in setups) {
                    fields.curveIdxSpan?.let { spans.add(Triple(it.first, it.last + 1, "\u00a7")) }
                    for ((_, span) in fields.flexDifferentialSpans) {
                        spans.add(Triple(span.first, span.last + 1, "\u00a7"))
                    }
                }
            }
        }
        // Replace from the end backwards so earlier offsets stay valid.
        val builder = StringBuilder(text)
        // Each span collapses to a single character, so values of different lengths compare equal
        // once masked.
        for ((start, end, mask) in spans.sortedByDescending { it.first }) {
            builder.replace(start, end, mask)
        }
        return builder.toString()
    }
}
