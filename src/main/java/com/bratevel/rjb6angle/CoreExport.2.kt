/*
 * Rewrites a model-setup text held as one string by scanning tagged blocks with plain index
 * searches rather than a full XML parser. Function, curve and servo-mixer blocks are read into
 * small records that keep each value's character span, so later steps can replace text in place.
 * The wing step links each aileron or flap servo through its mixer to a 33-point curve and mirrors
 * any curve whose slope sign disagrees with the stored expectation. The remaining helpers work out
 * each function's rest output, pick and apply travel scales, keep curve points within ±2047, and
 * size crow curves against the aileron reference throw.
 */
package com.bratevel.rjb6angle

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

object CoreExport {

    /**
     * Expected slope sign (1 or -1) keyed by curve index; curves with no entry are never mirrored
     * by the wing step.
     */
    private val LENTUS_CURVE_SLOPE: Map<Int, Int>
    /**
     * Tag names whose integer values are read, with their spans, from a function's setup section.
     */
    private val FLEX_DIFFERENTIAL_TAGS: List<String>
    private val FLEX_RATE_TAGS: List<String>

    enum class Template(val displayName: String) {
        LENTUS("Lentus"),
        STORK("Stork"),
        SKYPARK("SkyPark Pro"),
        SKYARCH("SkyPark architecture"),
        HANDBUILD("Hand-built design"),
    }

    /** Reads every `<FUNCTION>` block, with its differential and, when a
     *  `<SETUP>` section is present, its flex differential and rate values. */
    private fun parseFunctionBlocks(text: String): List<FunctionBlock> {
        val blocks = ArrayList<FunctionBlock>()
        var cursor = 0
        while (true) {
            val start = text.indexOf("<FUNCTION>", cursor)
            if (start < 0) break
            val end = text.indexOf("</FUNCTION>", start)
            if (end < 0) break
            // Search resumes after the closing tag, so an unterminated block ends the scan and any
            // blocks after it are not read.
            val e = end + "</FUNCTION>".length
            cursor = e
            val index = valueSpan(text, "Index", start, e)?.let { text.substring(it).trim().toIntOrNull() }
            val name = valueSpan(text, "Name", start, e)?.let { text.substring(it).trim() }
            // Blocks without a parseable index or a name are skipped entirely.
            if (index != null && name != null) {
                val diffSpan = valueSpan(text, "ControlDifferential", start, e)
                // The search starts at the block but may hit a later block's setup section, so
                // only a hit inside this block counts.
                val setupStart = text.indexOf("<SETUP>", start)
                val hasSetup = setupStart in start until e
                // An unterminated setup section runs to the end of the function block.
                val setupEnd = if (hasSetup) {
                    val se = text.indexOf("</SETUP>", setupStart)
                    if (se in start until e) se else e
                } else {
                    e
                }
                val diffs = LinkedHashMap<String, Int>()
                val diffSpans = LinkedHashMap<String, IntRange>()
                val rates = LinkedHashMap<String, Int>()
                if (hasSetup) {
                    for (tag in FLEX_DIFFERENTIAL_TAGS) {
                        val span = valueSpan(text, tag, setupStart, setupEnd)
                        val value = span?.let { text.substring(it).trim().toIntOrNull() }
                        // A span is stored only when its value parses, so diffs and diffSpans
                        // always share the same keys.
                        if (span != null && value != null) {
                            diffs[tag] = value
                            diffSpans[tag] = span
                        }
                    }
                    for (tag in FLEX_RATE_TAGS) {
                        val span = valueSpan(text, tag, setupStart, setupEnd)
                        val value = span?.let { text.substring(it).trim().toIntOrNull() }
                        // Rate spans are not kept, so rates can be read but not rewritten in
                        // place.
                        if (value != null) {
                            rates[tag] = value
                        }
                    }
                }
                // A differential that is present but not numeric leaves the value null while
                // diffSpan still points at its text.
                val differential = diffSpan?.let { text.substring(it).trim().toIntOrNull() }
                blocks.add(FunctionBlock(index, name, differential, diffSpan, diffs, diffSpans, rates))
            }
        }
        return blocks
    }

    /** The `<SERVOMIXER>` entries inside one servo block. */
    private fun parseMixers(text: String, servo: ServoBlock): List<MixerEntry> {
        val mixers = ArrayList<MixerEntry>()
        // The scan is limited to the servo's own range; a mixer whose closing tag lies past
        // blockEnd stops the scan.
        var cursor = servo.blockStart
        while (true) {
            val start = text.indexOf("<SERVOMIXER>", cursor)
            if (start < 0 || start >= servo.blockEnd) break
            val end = text.indexOf("</SERVOMIXER>", start)
            if (end < 0 || end >= servo.blockEnd) break
            val e = end + "</SERVOMIXER>".length
            cursor = e
            val funcSpan = valueSpan(text, "FuncTravelFuncIndex", start, e)
            val curveSpan = valueSpan(text, "ServoCurveIndex", start, e)
            val funcIndex = funcSpan?.let { text.substring(it).trim().toIntOrNull() }
            val curveIndex = curveSpan?.let { text.substring(it).trim().toIntOrNull() }
            // Mixers missing either index are dropped rather than given defaults.
            if (funcIndex != null && curveIndex != null) {
                mixers.add(MixerEntry(funcIndex, curveIndex))
            }
        }
        return mixers
    }

    /** Every `<CURVE>` block by index, with its point values and their text spans. */
    private fun parseCurves(text: String): Map<Int, CurveBlock> {
        val curves = HashMap<Int, CurveBlock>()
        var cursor = 0
        while (true) {
            val start = text.indexOf("<CURVE>", cursor)
            if (start < 0) break
            val end = text.indexOf("</CURVE>", start)
            if (end < 0) break
            val e = end + "</CURVE>".length
            cursor = e
            // A later block with the same index replaces the earlier one in the map.
            val index = valueSpan(text, "Index", start, e)?.let { text.substring(it).trim().toIntOrNull() }
            if (index != null) {
                val points = ArrayList<Int>()
                val spans = ArrayList<IntRange>()
                var pointCursor = start
                while (true) {
                    val pointStart = text.indexOf("<POINT>", pointCursor)
                    if (pointStart < 0 || pointStart >= e) break
                    val pointEnd = text.indexOf("</POINT>", pointStart)
                    if (pointEnd < 0 || pointEnd >= e) break
                    pointCursor = pointEnd + "</POINT>".length
                    // Each lookup is limited to one POINT element, so a value cannot be taken from
                    // a neighbouring point.
                    val span = valueSpan(text, "Point", pointStart, pointCursor)
                    val value = span?.let { text.substring(it).trim().toIntOrNull() }
                    // Points that don't parse are skipped in both lists, keeping points[i] and
                    // pointSpans[i] in step.
                    if (span != null && value != null) {
                        spans.add(span)
                        points.add(value)
                    }
                }
                curves[index] = CurveBlock(index, points, spans)
            }
        }
        return curves
    }

    /** Sign of last-minus-first point; 0 for fewer than two points. */
    private fun slopeSign(points: List<Int>): Int {
        if (points.size < 2) return 0
        // Only the endpoints count: [100, 900, -50] gives -1 even though it rises first.
        val diff = points.last() - points.first()
        return when {
            diff > 0 -> 1
            diff < 0 -> -1
            else -> 0
        }
    }

    /** Text edits that mirror 33-point aileron/flap curves whose slope runs
     *  against the expected one, and the indices of the curves they mirror. */
    private fun wingNormalizationEdits(
        text: String, template: Template,
    ): Pair<List<Triple<Int, Int, String>>, List<Int>> {
        // Known-good templates, SkyPark architecture and hand-built designs are left as they are.
        if (isKnownGood(template)) return Pair(emptyList(), emptyList())
        if (template == Template.SKYARCH) return Pair(emptyList(), emptyList())
        if (template == Template.HANDBUILD) return Pair(emptyList(), emptyList())
        val functions = parseFunctions(text)
        val curves = parseCurves(text)
        val edits = ArrayList<Triple<Int, Int, String>>()
        val flipped = ArrayList<Int>()
        for (block in parseServoBlocks(text)) {
            val surface = servoTarget(template, block.name).surface
            if (surface != ModelSurface.AILERONS && surface != ModelSurface.FLAPS) continue
            val prefix = if (surface == ModelSurface.AILERONS) "Aileron" else "Flaps"
            val mixer = parseMixers(text, block)
                .firstOrNull { functions[it.funcIndex]?.startsWith(prefix) == true } ?: continue
            val curve = curves[mixer.curveIndex]
            // The mirror below reads points[32 - i], so only curves with exactly 33 parsed points
            // qualify.
            if (curve == null || curve.points.size != 33) continue
            val expected = LENTUS_CURVE_SLOPE[curve.index] ?: continue
            val sign = slopeSign(curve.points)
            // A flat curve (sign 0) is left alone, and a curve shared by several servos is edited
            // only once.
            if (sign != 0 && sign != expected && !flipped.contains(curve.index)) {
                flipped.add(curve.index)
                for (i in 0 until curve.points.size) {
                    val span = curve.pointSpans[i]
                    // Each edit is (start, exclusive end, new text); point 0 receives point 32's
                    // value, point 1 point 31's, and so on, reversing the curve along the input
                    // axis.
                    edits.add(Triple(span.first, span.last + 1, curve.points[32 - i].toString()))
                }
            }
        }
        return Pair(edits, flipped)
    }

    /** Function index to its global curve index. */
    private fun parseFunctionCurves(text: String): Map<Int, Int> {
        val curves = HashMap<Int, Int>()
        var cursor = 0
        while (true) {
            val start = text.indexOf("<FUNCTION>", cursor)
            if (start < 0) break
            val end = text.indexOf("</FUNCTION>", start)
            if (end < 0) break
            val e = end + "</FUNCTION>".length
            cursor = e
            val idxSpan = valueSpan(text, "Index", start, e)
            val curveSpan = valueSpan(text, "GlobalCurveIdx", start, e)
            val index = idxSpan?.let { text.substring(it).trim().toIntOrNull() }
            val curveIndex = curveSpan?.let { text.substring(it).trim().toIntOrNull() }
            if (index != null && curveIndex != null) {
                // A repeated function index keeps the last curve index seen.
                curves[index] = curveIndex
            }
        }
        return curves
    }

    /** Output of each function at rest: flaps and crow at full input, camber at
     *  -2047, speed at 0, everything else at centre input through its curve. */
    private fun restInputs(text: String, curves: Map<Int, CurveBlock>): Map<Int, Int> {
        val functions = parseFunctions(text)
        val functionCurves = parseFunctionCurves(text)
        val rests = HashMap<Int, Int>()
        // With no curve the input passes through unchanged, so a flap function without a curve
        // rests at 2047.
        fun at(block: CurveBlock?, input: Int): Int =
            if (block != null) curveValueAt(block.points, input) else input
        for ((index, name) in functions) {
            val block = functionCurves[index]?.let { curves[it] }
            rests[index] = when {
                // Flaps, Flap and Crow functions rest at full input, so they are read at the
                // curve's top end.
                name.startsWith("Flaps") || name == "Flap" || name.startsWith("Crow") -> at(block, 2047)
                name.startsWith("Camber") -> -2047
                name.startsWith("Speed") -> 0
                else -> at(block, 0)
            }
        }
        return rests
    }

    /** Scales an end-point magnitude, never beyond its original size. */
    private fun scaleEndpoint(value: Int, scale: Float?): Int {
        if (scale != null && value != 0) {
            // The result is capped at the original magnitude: -1500 at scale 0.5 gives -750, but
            // at scale 1.4 it stays -1500.
            val scaled = (abs(value) * scale).roundToInt().coerceIn(0, abs(value))
            return if (value < 0) -scaled else scaled
        }
        return value
    }

    private fun escapeXml(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /** The scale for a servo target: per-side first, then per-surface; V-tail
     *  panels fall back to the elevator only when no V-tail scales exist. */
    private fun scaleFor(
        target: ServoTarget,
        scales: Map<ModelSurface, CockpitSxExport.SurfaceScale>,
        sideScales: Map<ModelSurface, Map<PairEqualize.Side, CockpitSxExport.SurfaceScale>>,
        vTailScales: Map<PairEqualize.Side, CockpitSxExport.SurfaceScale>,
    ): CockpitSxExport.SurfaceScale? {
        if (target.vTailPanel) {
            // A matching per-side V-tail scale returns at once from scaleFor.
            target.side?.let { side -> vTailScales[side]?.let { return it } }
            // If V-tail scales exist but none matches this side, no scale is used instead of
            // falling back to the elevator.
            return if (vTailScales.isEmpty()) scales[ModelSurface.ELEVATOR] else null
        }
        val surface = target.surface ?: return null
        // A per-side scale for the surface wins; otherwise the whole-surface scale is used, which
        // may be null.
        target.side?.let { side -> sideScales[surface]?.get(side)?.let { return it } }
        return scales[surface]
    }

    private fun isPrimaryFunction(funcName: String?, surface: ModelSurface): Boolean = when (surface) {
        ModelSurface.AILERONS -> funcName?.startsWith("Aileron") == true
        // "Flap" must match exactly, while anything starting with "Flaps" also counts; other
        // surfaces never have a primary function.
        ModelSurface.FLAPS -> funcName == "Flap" || funcName?.startsWith("Flaps") == true
        else -> false
    }

    /** Shrinks the points about [k] just enough to stay within ±2047. */
    private fun compressAbout(points: List<Int>, k: Int): List<Int> {
        // One shared factor is used so every point keeps its distance ratio to k.
        var factor = 1.0
        for (point in points) {
            val d = point - k
            if (d > 0) {
                // Example: k = 0 and point 3000 give factor 2047/3000, about 0.682, so 3000 maps
                // to 2047.
                factor = min(factor, (2047 - k).toDouble() / d)
            } else if (d < 0) {
                // Example: k = 1000 and point -3000 give d = -4000 and factor 3047/4000, so the
                // point maps to -2047.
                factor = min(factor, (-2047 - k).toDouble() / d)
            }
        }
        // Points already in range come back as the same list, unchanged.
        if (factor >= 1.0) return points
        return points.map { (k + (it - k) * factor).roundToInt() }
    }

    /** Mirrors the points about [k], then keeps them in range. */
    private fun reflectAbout(points: List<Int>, k: Int): List<Int> =
        compressAbout(points.map { k * 2 - it }, k)

    /** Factor for a crow curve's largest excursion, from the aileron reference
     *  throw and the primary curve's travel in the same direction. */
    private fun crowScaleFactor(
        template: Template,
        target: ServoTarget,
        crowPoints: List<Int>,
        crowRestValue: Int,
        primaryPoints: List<Int>?,
        primaryRestValue: Int,
        ownScale: CockpitSxExport.SurfaceScale?,
        authoritativeDeg: Double? = null,
    ): Float? {
        if (crowPoints.size != 33) return null
        // The excursion is taken at the low end unless the high end is strictly larger; a tie
        // keeps the low end.
        var delta = curveValueAt(crowPoints, -2047) - crowRestValue
        val high = curveValueAt(crowPoints, 2047) - crowRestValue
        if (abs(delta) < abs(high)) delta = high
        if (delta == 0) return null
        val up = delta > 0
        // Up and down reference throws are taken from the ailerons on the servo's side, whatever
        // the servo's own surface.
        val rt = referenceThrow(template, ReferenceKey(ModelSurface.AILERONS, target.side)) ?: return null
        val refDeg = (if (up) rt.upDeg else rt.downDeg) ?: return null
        if (primaryPoints == null || primaryPoints.size != 33) return null
        // Primary travel is measured from its rest value in the same direction as the crow
        // excursion.
        val primarySpan = if (up) {
            (primaryPoints.maxOrNull() ?: primaryRestValue) - primaryRestValue
        } else {
            primaryRestValue - (primaryPoints.minOrNull() ?: primaryRestValue)
        }
        if (primarySpan <= 0) return null
        // The crow excursion is turned into degrees using the primary curve's degrees per unit;
        // for example 800 × 20° / 1600 gives 10°.
        val crowDeg = abs(delta).toDouble() * refDeg.toDouble() / primarySpan
        if (crowDeg <= 0.0) return null
        val ownFactor = if (up) ownScale?.scalePlus else ownScale?.scaleMinus
        // The cap is refDeg divided by the servo's own scale for that direction; a scale of 4 with
        // 20° gives a 5° cap.
        val capDeg = ownFactor?.takeIf { it > 0f }?.let { refDeg.toDouble() / it }
        val ratio = ((if (authoritativeDeg != null) {
            min(authoritativeDeg, capDeg ?: authoritativeDeg)
        } else {
            min(crowDeg, capDeg ?: crowDeg)
        }) / crowDeg).toFloat()
        // Without an authoritative angle the factor can only shrink, for example a 5° cap on 10°
        // gives 0.5; with one, 15° on 10° gives 1.5, up to 2.5.
        return if (authoritativeDeg != null) ratio.coerceIn(0.01f, 2.5f) else ratio.coerceIn(0.01f, 1.0f)
    }
}
