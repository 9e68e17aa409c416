/*
 * Prepares a model for export to a template file. It picks a template for the model, says where
 * the wing servo direction comes from, maps servo names to a surface and side, and scales measured
 * throws to each template's reference throws in degrees. The chosen template is the key into
 * SERVO_TARGETS, REFERENCE_THROWS and the pinned hash, and the result of referenceThrow is the
 * input to referenceScale. It also turns model names into export file names. It reads servo and
 * function blocks from template XML by plain string search between tags, without an XML parser.
 */
package com.bratevel.rjb6angle

import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.Locale
import javax.xml.parsers.ParserConfigurationException
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.IntRange
import org.xml.sax.SAXException

/**
 * Holds no changing state, because every table is fixed at initialisation. Each function therefore
 * gives the same result for the same inputs.
 */
object CoreExport {

    /** The templates an export can be built from. */
    enum class Template(val displayName: String) {
        LENTUS("Lentus"), STORK("Stork"), SKYPARK("SkyPark Pro"),
        SKYARCH("SkyPark architecture"),
        HANDBUILD("Hand-built design")
    }

    private const val FM_SINGLE_MASK = 8190

    /** Pinned SHA-256 of each bundled template. */
    const val TEMPLATE_LENTUS_SHA256 =
        "c49ccfd91de56b42234bc8d7c60483deb5bbf0466d6030c7360a770d70e3f1de"
    const val TEMPLATE_STORK_SHA256 =
        "7a3874bab28121484e5cf45182c31dc6bf1cb47b7c3c6016f4ec0331cfd3bf29"
    const val TEMPLATE_SKYPARK_SHA256 =
        "f4ad9c03459ec581ff740b90eac83dc1b078ba7722e0a8a74bc930d765fb1c53"
    /** Timestamp reported for the bundled SkyPark file. */
    const val TEMPLATE_SKYPARK_DATE_MILLIS = 1796238060000L
    /** File name reported for the bundled SkyPark file. */
    const val TEMPLATE_SKYPARK_FILE_NAME = "SkyPark PRO.xml"
    const val TEMPLATE_SKYARCH_SHA256 =
        "44ad885d97c3067cad0d7cf99e7cacec2b7a3bf476fb0147f910f11937057c8d"
    const val TEMPLATE_HANDBUILD_SHA256 =
        "2f91aad2d8d6b302fc7fe613c6611244bfbb4c94488ba7875475969e5c74f651"

    /** Curve slope sign by Lentus curve index. */
    private val LENTUS_CURVE_SLOPE: Map<Int, Int> = mapOf(5 to 1, 6 to -1, 9 to 1, 10 to 1)

    /** Model ids whose export uses a known-good template file. */
    private val KNOWN_GOOD_TEMPLATES: Map<String, Template> = mapOf("skypark-pro" to Template.SKYPARK)

    /** Per-template surface and side of each servo, by servo name. */
    private val SERVO_TARGETS: Map<Template, Map<String, ServoTarget>> = mapOf(
        Template.SKYPARK to mapOf(
            "Spoiler L1" to ServoTarget(ModelSurface.AILERONS, PairEqualize.Side.LEFT),
            "Spoiler L2" to ServoTarget(ModelSurface.FLAPS, PairEqualize.Side.LEFT),
            "Spoiler R1" to ServoTarget(ModelSurface.FLAPS, PairEqualize.Side.RIGHT),
            "Spoiler R2" to ServoTarget(ModelSurface.AILERONS, PairEqualize.Side.RIGHT),
            "V-Tail L1" to ServoTarget(null, PairEqualize.Side.LEFT, true),
            "V-Tail R1" to ServoTarget(null, PairEqualize.Side.RIGHT, true)
        )
    )

    /** Per-template reference throws in degrees. */
    private val REFERENCE_THROWS: Map<Template, Map<ReferenceKey, ReferenceThrow>> = mapOf(
        Template.SKYPARK to mapOf(
            ReferenceKey(ModelSurface.AILERONS, PairEqualize.Side.LEFT) to ReferenceThrow(26.5f, 18.5f),
            ReferenceKey(ModelSurface.AILERONS, PairEqualize.Side.RIGHT) to ReferenceThrow(23.5f, 24.0f),
            ReferenceKey(ModelSurface.FLAPS, PairEqualize.Side.LEFT) to ReferenceThrow(20.0f, 42.0f),
            ReferenceKey(ModelSurface.FLAPS, PairEqualize.Side.RIGHT) to ReferenceThrow(17.0f, 54.0f),
            ReferenceKey(null, PairEqualize.Side.LEFT, true) to ReferenceThrow(22.0f, 17.5f)
        ),
        Template.SKYARCH to mapOf(
            ReferenceKey(ModelSurface.AILERONS, PairEqualize.Side.LEFT) to ReferenceThrow(30.0f, 35.5f),
            ReferenceKey(ModelSurface.AILERONS, PairEqualize.Side.RIGHT) to ReferenceThrow(34.0f, 42.0f),
            ReferenceKey(ModelSurface.FLAPS, PairEqualize.Side.LEFT) to ReferenceThrow(null, 76.3f),
            ReferenceKey(ModelSurface.FLAPS, PairEqualize.Side.RIGHT) to ReferenceThrow(null, 76.5f)
        ),
        Template.HANDBUILD to mapOf(
            ReferenceKey(ModelSurface.AILERONS, PairEqualize.Side.LEFT) to ReferenceThrow(30.0f, 35.5f),
            ReferenceKey(ModelSurface.AILERONS, PairEqualize.Side.RIGHT) to ReferenceThrow(34.0f, 42.0f),
            ReferenceKey(ModelSurface.FLAPS, PairEqualize.Side.LEFT) to ReferenceThrow(null, 49.0f),
            ReferenceKey(ModelSurface.FLAPS, PairEqualize.Side.RIGHT) to ReferenceThrow(null, 49.0f)
        )
    )

    private val FLEX_DIFFERENTIAL_TAGS: List<String> =
        listOf("FlexDifferentialHi", "FlexDifferentialCenter", "FlexDifferentialLo")
    private val FLEX_RATE_TAGS: List<String> = listOf("FlexRateHi", "FlexRateCenter", "FlexRateLo")

    /**
     * The when is exhaustive over Template, so a new enum entry will not compile until it is given
     * a hash here.
     */
    fun sha256For(template: Template): String = when (template) {
        Template.LENTUS -> TEMPLATE_LENTUS_SHA256
        Template.STORK -> TEMPLATE_STORK_SHA256
        Template.SKYPARK -> TEMPLATE_SKYPARK_SHA256
        Template.SKYARCH -> TEMPLATE_SKYARCH_SHA256
        Template.HANDBUILD -> TEMPLATE_HANDBUILD_SHA256
    }

    /**
     * Where the wing servo direction comes from: the model's standard setup, the
     * model's reversed setup, or a known-good template's own file.
     */
    enum class WingDirection { STANDARD, REVERSED_MODEL, OWN_FILE }

    /**
     * The known-good check comes first, so it overrides the model's reversed flag. A reversed
     * model on SKYPARK still gets OWN_FILE, and the same model on HANDBUILD gets REVERSED_MODEL.
     */
    fun wingDirection(model: ModelThrows, template: Template): WingDirection = when {
        isKnownGood(template) -> WingDirection.OWN_FILE
        model.wingServoReversed -> WingDirection.REVERSED_MODEL
        else -> WingDirection.STANDARD
    }

    /**
     * Checks the map's values, not its keys. With the current table only SKYPARK returns true.
     */
    fun isKnownGood(template: Template): Boolean = template in KNOWN_GOOD_TEMPLATES.values

    /**
     * A model id found in KNOWN_GOOD_TEMPLATES wins. Otherwise V-tail models get STORK and all
     * others get HANDBUILD, so this never returns LENTUS or SKYARCH.
     */
    fun templateFor(model: ModelThrows): Template =
        KNOWN_GOOD_TEMPLATES[model.id]
            ?: if (model.isVTail()) Template.STORK else Template.HANDBUILD

    /** File info of the bundled template the model uses, or null when it has none. */
    fun bundledFileInfo(model: ModelThrows): PlaneFiles.PlaneFileInfo? =
        if (KNOWN_GOOD_TEMPLATES[model.id] == Template.SKYPARK)
            /**
             * Only the SkyPark template has a bundled file here, so every other model returns
             * null.
             */
            PlaneFiles.PlaneFileInfo(
                TEMPLATE_SKYPARK_FILE_NAME,
                TEMPLATE_SKYPARK_DATE_MILLIS,
                PlaneFiles.Origin.BUNDLED_TEMPLATE
            )
        else null

    /**
     * The target of a servo: from the template's table when it has one (unknown
     * names get an empty target), otherwise inferred from the servo name.
     */
    fun servoTarget(template: Template, name: String): ServoTarget {
        // Only SKYPARK has a table. Every other template falls through to inference from the name.
        val targets = SERVO_TARGETS[template]
        if (targets != null) {
            // With a table, a name that is not listed gets no surface and no side; the name is not
            // used for inference.
            return targets[name] ?: ServoTarget(null, null)
        }
        // The surface comes from keywords in the name, and the side comes from
        // ChannelAssignment.servoSide.
        return ServoTarget(surfaceForServoName(name), ChannelAssignment.servoSide(name))
    }

    /**
     * Returns null when the template has no table, as for LENTUS and STORK, or when the key is not
     * listed.
     */
    fun referenceThrow(template: Template, key: ReferenceKey): ReferenceThrow? =
        REFERENCE_THROWS[template]?.get(key)

    /**
     * Scale from measured throws to the reference throws, per direction; null when
     * neither direction can be scaled.
     */
    fun referenceScale(
        reference: ReferenceThrow?,
        measuredPlus: Float?,
        measuredMinus: Float?
    ): CockpitSxExport.SurfaceScale? {
        if (reference == null) return null
        // Measured throws are compared by size only, so a sign from the measurement does not flip
        // the scale.
        val plus = measuredPlus?.let { abs(it) }
        val minus = measuredMinus?.let { abs(it) }
        // Up is scaled from the plus measurement and down from the minus one. For SKYPARK left
        // aileron (26.5, 18.5) with plus -10 and minus 0, up is 26.5/10 = 2.65 and down is null,
        // because a zero measurement cannot be divided.
        val upScale = reference.upDeg?.let { up -> if (plus != null && plus != 0f) up / plus else null }
        val downScale = reference.downDeg?.let { down -> if (minus != null && minus != 0f) down / minus else null }
        // One missing direction is allowed. For SKYARCH flaps upDeg is null, so only the down
        // scale is set.
        if (upScale == null && downScale == null) return null
        return CockpitSxExport.SurfaceScale(upScale, downScale)
    }

    /** The surface a servo name refers to, or null when none matches. */
    fun surfaceForServoName(name: String): ModelSurface? {
        // Lowercasing with Locale.US keeps the keyword matching independent of the device locale.
        val n = name.lowercase(Locale.US)
        // Order matters: "flaperon" contains "flap", so the aileron branch must come before the
        // flap branch.
        return when {
            "aileron" in n || "flaperon" in n -> ModelSurface.AILERONS
            "flap" in n -> ModelSurface.FLAPS
            "elevator" in n || "elevtor" in n -> ModelSurface.ELEVATOR
            "rudder" in n -> ModelSurface.RUDDER
            else -> null
        }
    }

    /**
     * Export file name from the model name: characters not allowed in file names
     * are removed, whitespace is collapsed and trailing full stops are dropped.
     * Returns null when nothing is left.
     */
    fun exportFileName(modelName: String): String? {
        // Control characters are removed before the whitespace is collapsed, so a tab is deleted
        // rather than turned into a space: "a\tb" becomes "ab". Example: "  My: Plane.. " becomes
        // "My Plane", then "My Plane.xml".
        val sanitised = modelName.trim()
            .replace(Regex("""[\\/:*?"<>|\u0000-\u001F]"""), "")
            .replace(Regex("""\s+"""), " ")
            .trim()
            .trimEnd('.')
        // A name made only of forbidden characters or full stops, such as "...", becomes empty and
        // returns null.
        return sanitised.takeIf { it.isNotEmpty() }?.let { "$it.xml" }
    }

    /** Range of the text between <tag> and </tag> found within [from, to], or null. */
    private fun valueSpan(xml: String, tag: String, from: Int, to: Int): IntRange? {
        val open = "<$tag>"
        val close = "</$tag>"
        // The opening tag must start before to. The returned range starts just after the tag text.
        val valueStart = xml.indexOf(open, from).takeIf { it in 0 until to }?.plus(open.length)
            ?: return null
        // The closing tag is searched from the value start, so the range is empty when the tag
        // holds nothing, as in "<Name></Name>".
        val valueEnd = xml.indexOf(close, valueStart).takeIf { it in 0..to } ?: return null
        return valueStart until valueEnd
    }

    /**
     * Walks each SERVOCONFIG block in document order. It stops at the first opening tag that has
     * no closing tag after it.
     */
    private fun parseServoBlocks(xml: String): List<ServoBlock> {
        val out = mutableListOf<ServoBlock>()
        var cursor = 0
        while (true) {
            val start = xml.indexOf("<SERVOCONFIG>", cursor).takeIf { it >= 0 } ?: break
            val end = xml.indexOf("</SERVOCONFIG>", start).takeIf { it >= 0 } ?: break
            // The cursor moves past the closing tag before the fields are read, so a block that is
            // skipped does not stop the scan.
            cursor = end + "</SERVOCONFIG>".length
            val index = valueSpan(xml, "Index", start, cursor)
            val name = valueSpan(xml, "Name", start, cursor)
            val centreSpan = valueSpan(xml, "Centre", start, cursor)
            val minSpan = valueSpan(xml, "MinValue", start, cursor)
            val maxSpan = valueSpan(xml, "MaxValue", start, cursor)
            // Index, Name, MinValue and MaxValue are required. Centre is optional and defaults to
            // 0 when it is missing or not an integer.
            if (index == null || name == null || minSpan == null || maxSpan == null) continue
            // A non-integer Index, MinValue or MaxValue skips the block through continue. The
            // spans of the min, max and centre values and the block's start and end offsets are
            // stored with the parsed values. The name is kept untrimmed.
            out.add(
                ServoBlock(
                    xml.substring(index).trim().toIntOrNull() ?: continue,
                    xml.substring(name),
                    centreSpan?.let { xml.substring(it).trim().toIntOrNull() } ?: 0,
                    centreSpan,
                    xml.substring(minSpan).trim().toIntOrNull() ?: continue,
                    xml.substring(maxSpan).trim().toIntOrNull() ?: continue,
                    minSpan,
                    maxSpan,
                    start,
                    cursor
                )
            )
        }
        return out
    }

    /** Function index → name. */
    private fun parseFunctions(xml: String): Map<Int, String> {
        // Duplicate function indices keep the name from the last block.
        val out = HashMap<Int, String>()
        var cursor = 0
        while (true) {
            val start = xml.indexOf("<FUNCTION>", cursor).takeIf { it >= 0 } ?: break
            val end = xml.indexOf("</FUNCTION>", start).takeIf { it >= 0 } ?: break
            cursor = end + "</FUNCTION>".length
            val index = valueSpan(xml, "Index", start, cursor)?.let { xml.substring(it).trim().toIntOrNull() }
            val name = valueSpan(xml, "Name", start, cursor)
            if (index != null && name != null) {
                // Function names are trimmed, unlike servo names.
                out[index] = xml.substring(name).trim()
            }
        }
        return out
    }


    /*
     * Rewrites a model-setup text held as one string by scanning tagged blocks with plain index
     * searches rather than a full XML parser. Function, curve and servo-mixer blocks are read into
     * small records that keep each value's character span, so later steps can replace text in place.
     * The wing step links each aileron or flap servo through its mixer to a 33-point curve and mirrors
     * any curve whose slope sign disagrees with the stored expectation. The remaining helpers work out
     * each function's rest output, pick and apply travel scales, keep curve points within ±2047, and
     * size crow curves against the aileron reference throw.
     */

    /**
     * Expected slope sign (1 or -1) keyed by curve index; curves with no entry are never mirrored
     * by the wing step.
     */
    /**
     * Tag names whose integer values are read, with their spans, from a function's setup section.
     */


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
    /**
     * Builds the export of a model template: applies curve and servo edits, enforces the
     * radio's limits and predicts the resulting throws.
     */

    /**
     * build applies the differential only when the aileron function has exactly as many flex
     * differential spans as this list has tags.
     */

    /** The templates the export knows the servo layout of. */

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
            if (abs(servo.centre) <= CentreDesign.CORE_CENTRE_LIMIT) continue
            val newCentre = servo.centre.coerceIn(-CentreDesign.CORE_CENTRE_LIMIT, CentreDesign.CORE_CENTRE_LIMIT)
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
            if (c.points.any { abs(it) > 2047 }) toFix.add(i)
        }
        for (i in toFix) {
            val pts = pointsOf(newPoints, curves, i) ?: continue
            // Index 16 is the middle point of a 33-point curve and serves as the centre for the
            // compression.
            val peak = pts[16]
            if (pts.any { abs(it) > 2047 }) {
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
                if (abs(s - ll) > 0.05) diffs.add("$label %.1f° stored vs %.1f° live".format(s, ll))
            }
            cmp("up", stored.plusDeg, liveOne.plusDeg)
            cmp("down", stored.minusDeg, liveOne.minusDeg)
            // The raw check, with a tolerance of 8, is used only when the angles raised no
            // difference.
            if (diffs.isEmpty() && (abs(stored.plusRaw - liveOne.plusRaw) > 8 ||
                    abs(stored.minusRaw - liveOne.minusRaw) > 8)) {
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
                computePredictedThrowsDegFor(points, reference, rest, mixer, plusRaw),
                computePredictedThrowsDegFor(points, reference, rest, mixer, minusRaw),
                plusRaw * 125.0 / 2047.0,
                minusRaw * 125.0 / 2047.0,
            ))
        }
        return result
    }

    /*
     * Checks an exported mixer configuration against the template it was built from and collects
     * warnings about it. Both XML texts are parsed into curves, functions, rest inputs and servo
     * blocks, and each template servo is paired with the exported servo that has the same index. A
     * servo's output is simulated as its centre plus every mixer path's curve output at the rest
     * inputs, with one function's input at a time forced to full stick. Aileron servos get crow-travel
     * and direction checks, aileron and flap servos get a headroom check, and known-good templates
     * skip every check.
     */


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
                    val (chPush, refDelta) = choices.maxBy { abs(it.second) }
                    if (refDelta != 0) {
                        val outDelta = crowDelta(outText, o, outCurves, outFuncs, chPush, outCond)
                        // An integer form of |out| < 0.9·|ref|: with ref 1000, an out of 899 gives
                        // 8990 < 9000 and is flagged, while 900 is not.
                        if (outDelta != null && abs(outDelta) * 10 < abs(refDelta) * 9)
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
        return abs(mix) * 2 >= abs(tmpl) // at least half the template's travel
    }

    /*
     * Re-checks an exported model against its donor template and collects one readable message per
     * blocking problem. Both XML byte arrays are decoded and parsed once. Each template servo that
     * maps to a surface is then paired with the built servo at the same index, and the two are
     * compared through gateDelta, which is the servo output with chosen function inputs forced minus
     * the output at rest. Checks run per servo first (rest rail, rest shift, roll, crow, flap,
     * camber), then over function blocks (rate, differential), then on the tail. A failed check only
     * appends a message, so the caller receives every problem, not just the first.
     */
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

    /**
     * Several gate checks branch on SKYARCH, HANDBUILD and STORK, and isKnownGood decides which
     * templates skip the gate entirely.
     */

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


    /*
     * Checks and annotates an export against the template it came from. Both the template bytes and
     * the built XML are decoded as UTF-8 text and parsed separately, and servos are paired between
     * them by servo index, or by servo name in the flap path. It validates servo blocks and primary
     * mixer paths, lists surfaces still lacking full-throw calibration, converts rest shifts into
     * degrees, scales measured flap deploys to built throws, and assembles a per-servo centre record.
     * restPredictions feeds both predictedRestErrorsDeg and buildCentreRecord, so its rules govern
     * both. Nothing is cached, and every call reparses its inputs.
     */

    /** A model template the export can lay out, with its display name. */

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
            if (abs(b.centre) > CentreDesign.CORE_CENTRE_LIMIT) {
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


    /*
     * Turns a model export's XML text into report lines by using regexes and indexOf scans between
     * matching open and close tags. setupDivergenceReport compares each wing function's setups against
     * setup 1. travelAuditLines checks zero-ended travels on surface servos against computed servo
     * sums, and spoilerCarryFailures compares a template's spoiler servos with the built output.
     * parseTravelEntries keeps its mixer scan inside one servo block's span, so both the audit and the
     * spoiler check read only that servo's paths. No mutable state is shared; each call works only on
     * the text it is given.
     */
    /**
     * For every wing function whose setups differ from setup 1, reports which setups differ and
     * whether the difference lies in the curve, the rates or the differential. Pure: caller
     * supplies the export.
     */
    fun setupDivergenceReport(text: String): List<String> {
        val out = mutableListOf<String>()
        // The lazy group with DOT_MATCHES_ALL lets a block span lines while ending at the first
        // closing tag after its opening tag.
        val functionRe = Regex("<FUNCTION>(.*?)</FUNCTION>", RegexOption.DOT_MATCHES_ALL)
        val nameRe = Regex("<Name>([^<]*)</Name>")
        val setupRe = Regex("<SETUP>(.*?)</SETUP>", RegexOption.DOT_MATCHES_ALL)
        for (fnMatch in functionRe.findAll(text)) {
            val fnBody = fnMatch.groupValues[1]
            // A function block without a Name tag is skipped entirely.
            val name = nameRe.find(fnBody)?.groupValues?.get(1) ?: continue
            if (!isWingFunctionName(name)) continue
            val setups = setupRe.findAll(fnBody).map { it.groupValues[1] }.toList()
            if (setups.size < 2) continue
            // Whitespace runs collapse to one space, so setups that differ only in indentation or
            // line breaks count as equal.
            val normalized = setups.map { it.replace(Regex("\\s+"), " ").trim() }
            if (normalized.distinct().size < 2) continue
            // Indices are zero-based, with index 0 as the baseline; for setups A, A, B this gives
            // [2], reported below as "setup(s) 3".
            val differing = normalized.indices.filter { i -> i > 0 && normalized[i] != normalized[0] }
            if (differing.isEmpty()) continue
            // A missing tag yields "", so a tag present in one setup and absent in another counts
            // as a difference. Rates join as "Hi/Center/Lo", for example "10/0/-10".
            fun fields(s: String): Triple<String, String, String> = Triple(
                reportField(s, "CurveIdx"),
                listOf("FlexRateHi", "FlexRateCenter", "FlexRateLo").joinToString("/") { reportField(s, it) },
                listOf("FlexDifferentialHi", "FlexDifferentialCenter", "FlexDifferentialLo").joinToString("/") { reportField(s, it) }
            )
            val baseline = fields(setups[0])
            val diffs = mutableListOf<String>()
            if (differing.any { fields(setups[it]).first != baseline.first }) diffs += "a different curve"
            if (differing.any { fields(setups[it]).second != baseline.second }) diffs += "different rates"
            if (differing.any { fields(setups[it]).third != baseline.third }) diffs += "different differential"
            // This covers setups whose normalized text differs only outside the curve, rate and
            // differential tags.
            if (diffs.isEmpty()) diffs += "different function settings"
            out += "$name: setup 1 is not the whole story — setup(s) ${differing.joinToString(", ") { (it + 1).toString() }} differ from it (" +
                diffs.joinToString(", ") + "). Each setup must be checked on its own; the build's checks grade the file's rest state as a whole, not one setup."
        }
        return out
    }

    /**
     * Returns the trimmed text of the first occurrence of the tag in the setup, or "" when the tag
     * is absent.
     */
    private fun reportField(setup: String, tag: String): String {
        val m = Regex("<$tag>([^<]*)</$tag>").find(setup) ?: return ""
        return m.groupValues[1].trim()
    }

    /**
     * Reads the mixer paths (function, curve and travel) inside one servo block. Entries missing
     * any of the four values are skipped.
     */
    private fun parseTravelEntries(text: String, servo: ServoBlock): List<TravelEntry> {
        val out = mutableListOf<TravelEntry>()
        // The scan starts at the servo's blockStart, and each new search resumes after the
        // previous mixer.
        var i = servo.blockStart
        while (true) {
            val s = text.indexOf("<SERVOMIXER>", i)
            // Stopping at blockEnd keeps the next servo's mixers out of this servo's list.
            if (s < 0 || s >= servo.blockEnd) break
            val e = text.indexOf("</SERVOMIXER>", s)
            if (e < 0 || e >= servo.blockEnd) break
            // 13 is the length of "</SERVOMIXER>", so block points just past the closing tag and
            // bounds the value lookups below.
            val block = e + 13
            val fn = travelValue(text, s, block, "FuncTravelFuncIndex")
            val curve = travelValue(text, s, block, "ServoCurveIndex")
            val tMin = travelValue(text, s, block, "FuncTravelMin")
            val tMax = travelValue(text, s, block, "FuncTravelMax")
            // An entry needs all four values to parse as integers; otherwise it is dropped, not
            // defaulted.
            if (fn != null && curve != null && tMin != null && tMax != null) {
                out += TravelEntry(fn, curve, tMin, tMax)
            }
            i = block
        }
        return out
    }

    /**
     * Returns null when valueSpan finds no span or the trimmed text is not an integer.
     */
    private fun travelValue(text: String, from: Int, to: Int, tag: String): Int? =
        valueSpan(text, tag, from, to)?.let { text.substring(it).trim().toIntOrNull() }

    /**
     * For every mixer path on a surface servo whose travel has a zero end, evaluates the servo sum
     * with that function at +/-2047 (everything else at rest) and reports whether the function
     * still moves the servo. Pure: caller supplies the export.
     */
    fun travelAuditLines(text: String): List<String> {
        val curves = parseCurves(text)
        val functions = parseFunctions(text)
        val restInputs = restInputs(text, curves)
        val out = mutableListOf<String>()
        for (servo in parseServoBlocks(text)) {
            // Servos for which surfaceForServoName returns null are not audited.
            if (surfaceForServoName(servo.name) == null) continue
            // The rest sum is the baseline, so the sums below measure only the tested function's
            // contribution.
            val restSum = servoSum(text, servo, curves, restInputs)
            for (entry in parseTravelEntries(text, servo)) {
                // Only paths with at least one zero end are audited; travel [0, 100] qualifies,
                // but [-100, 100] does not.
                if (entry.travelMin != 0 && entry.travelMax != 0) continue
                val fname = functions[entry.funcIndex] ?: "function ${entry.funcIndex}"
                // Map plus replaces only this function's rest input, and every other input keeps
                // its rest value.
                val inputsPos = restInputs + (entry.funcIndex to 2047)
                // If the rest sum is 120 and the positive-throw sum is also 120, sumPos is 0,
                // meaning the function has no effect in that direction.
                val sumPos = servoSum(text, servo, curves, inputsPos) - restSum
                val inputsNeg = restInputs + (entry.funcIndex to -2047)
                val sumNeg = servoSum(text, servo, curves, inputsNeg) - restSum
                // A path counts as dead only when both throw directions leave the sum unchanged.
                val line = if (sumPos == 0 && sumNeg == 0) {
                    "${servo.name}: the $fname path's travel reads [${entry.travelMin}, ${entry.travelMax}] and the servo sum " +
                        "confirms it — this function does not move the servo at all."
                } else {
                    "${servo.name}: the $fname path's travel reads [${entry.travelMin}, ${entry.travelMax}], but through the " +
                        "servo sum the function still moves this servo ($sumPos / $sumNeg raw at full throw) — the travel field " +
                        "alone does not decide whether a path works."
                }
                out += line
            }
        }
        return out
    }

    /**
     * Checks that every spoiler servo of the template reaches the build unchanged: its centre and
     * endpoints, its mixer paths and travels, and the points of every curve those paths use.
     * Pure: caller supplies both texts.
     */
    fun spoilerCarryFailures(templateBytes: ByteArray, outcome: ExportOutcome): List<String> {
        // Both byte arrays are decoded as UTF-8 before any tag scanning.
        val template = String(templateBytes, Charsets.UTF_8)
        val withBytes = String(outcome.xml, Charsets.UTF_8)
        // Spoiler servos are picked from the template alone, so a servo that gains a spoiler path
        // only in the build is not checked.
        val spoilerServos = spoilerServos(template, parseFunctions(template))
        if (spoilerServos.isEmpty()) return emptyList()
        // Servos are matched by index, not name; if an index repeats, associateBy keeps the last
        // block.
        val builtByIndex = parseServoBlocks(withBytes).associateBy { it.index }
        val tplCurves = parseCurves(template)
        val builtCurves = parseCurves(withBytes)
        val out = mutableListOf<String>()
        for (before in spoilerServos) {
            val after = builtByIndex[before.index]
            if (after == null) {
                out += "${before.name}: this spoiler servo is missing from the build — spoiler outputs must be carried through " +
                    "unchanged unless the session measured them."
                continue
            }
            val changed = mutableListOf<String>()
            if (after.centre != before.centre || after.minValue != before.minValue || after.maxValue != before.maxValue) {
                changed += "its centre or endpoints"
            }
            val beforeTravels = parseTravelEntries(template, before)
            val afterTravels = parseTravelEntries(withBytes, after)
            // List equality is element by element in order, so reordered paths also count as a
            // change.
            if (beforeTravels != afterTravels) {
                changed += "its mixer paths or travels"
            }
            // Any change to the points of a curve the servo's paths reference counts as a change.
            val usedCurves = beforeTravels.map { it.curveIndex }.toSet()
            // A curve missing from both sides compares null to null and counts as unchanged; a
            // curve missing from only one side counts as changed.
            if (usedCurves.any { tplCurves[it]?.points != builtCurves[it]?.points }) {
                changed += "a curve it uses"
            }
            if (changed.isNotEmpty()) {
                out += "${before.name}: the build changed ${changed.joinToString(", ")} — spoiler outputs must be carried " +
                    "through unchanged unless the session measured them."
            }
        }
        return out
    }

    /**
     * A servo qualifies if any of its mixer paths uses a function whose name starts with
     * "Spoiler", case-sensitive.
     */
    private fun spoilerServos(text: String, functions: Map<Int, String>): List<ServoBlock> =
        parseServoBlocks(text).filter { servo ->
            parseTravelEntries(text, servo).any { entry ->
                functions[entry.funcIndex]?.startsWith("Spoiler") == true
            }
        }

    /** Name per flight-mode slot from one model transport. */
    fun flightModeNames(templateBytes: ByteArray): Map<Int, String> =
        parseFlightModes(String(templateBytes, Charsets.UTF_8))

    private fun parseFlightModes(text: String): Map<Int, String> {
        // The linked map keeps document order, and a repeated Index overwrites the earlier name.
        val out = linkedMapOf<Int, String>()
        var i = 0
        while (true) {
            val s = text.indexOf("<FLIGHTMODE>", i)
            if (s < 0) break
            val e = text.indexOf("</FLIGHTMODE>", s)
            if (e < 0) break
            // 13 is the length of "</FLIGHTMODE>", so the next search starts after this block.
            val block = e + 13
            val index = valueSpan(text, "Index", s, block)?.let { text.substring(it).trim().toIntOrNull() }
            val name = valueSpan(text, "Name", s, block)?.let { text.substring(it).trim() }
            // A block missing its Index, or with a non-integer Index, adds nothing.
            if (index != null && name != null) out[index] = name
            i = block
        }
        return out
    }

    private fun parseFunctionSetups(text: String): List<FunctionSetups> {
        val out = mutableListOf<FunctionSetups>()
        var i = 0
        while (true) {
            val s = text.indexOf("<FUNCTION>", i)
            if (s < 0) break
            val e = text.indexOf("</FUNCTION>", s)
            if (e < 0) break
            // 11 is the length of "</FUNCTION>", so block marks the end of this function's text.
            val block = e + 11
            val index = valueSpan(text, "Index", s, block)?.let { text.substring(it).trim().toIntOrNull() }
            val name = valueSpan(text, "Name", s, block)?.let { text.substring(it).trim() }
            if (index != null && name != null) {
                val setups = mutableListOf<SetupFields>()
                var j = s
                while (true) {
                    val ss = text.indexOf("<SETUP>", j)
                    // Setup tags found at or past the function's end belong to a later function,
                    // so the inner scan stops.
                    if (ss < 0 || ss >= block) break
                    val se = text.indexOf("</SETUP>", ss)
                    if (se < 0 || se >= block) break
                    // j advances past "</SETUP>" (8 characters) before the continue on the next
                    // line; otherwise a setup without an Index would be found again forever.
                    j = se + 8
                    val setupIndex = valueSpan(text, "Index", ss, j)?.let { text.substring(it).trim().toIntOrNull() } ?: continue
                    val curveRange = valueSpan(text, "CurveIdx", ss, j)
                    val curveIdx = curveRange?.let { text.substring(it).trim().toIntOrNull() }
                    val differential = linkedMapOf<String, Int>()
                    val differentialRanges = linkedMapOf<String, IntRange>()
                    FLEX_DIFFERENTIAL_TAGS.forEach { tag ->
                        val span = valueSpan(text, tag, ss, j)
                        val value = span?.let { text.substring(it).trim().toIntOrNull() }
                        // A differential value and its text range are stored together, so both
                        // maps hold the same keys and can be used to locate values for rewriting.
                        if (span != null && value != null) {
                            differential[tag] = value
                            differentialRanges[tag] = span
                        }
                    }
                    val flexRates = linkedMapOf<String, Int>()
                    FLEX_RATE_TAGS.forEach { tag ->
                        val span = valueSpan(text, tag, ss, j)
                        val value = span?.let { text.substring(it).trim().toIntOrNull() }
                        // Rates keep only their values; no ranges are recorded for them.
                        if (value != null) flexRates[tag] = value
                    }
                    setups += SetupFields(setupIndex, curveIdx, curveRange, differential, differentialRanges, flexRates)
                }
                // A function is still added when it has no setups, with an empty list.
                out += FunctionSetups(index, name, setups)
            }
            i = block
        }
        return out
    }

    /**
     * The order Hi, Center, Lo sets the key order of the linked maps filled in
     * parseFunctionSetups.
     */

    /*
     * Predicts, for each aileron servo, how many degrees it deflects at full stick in one flight setup
     * of a proposed model text. Throw rulers come from the original model text. Each control servo
     * there is matched by surface and side to a measured reference throw, and the span of its primary
     * mixer curve is divided by that throw to give raw counts per degree. The candidate text is then
     * parsed for its Aileron and Crow functions, setup curve and flex differential. The servo's summed
     * output at full and reduced stick, minus its resting output, is divided by that ruler. All curves
     * are 33-point tables over -2047..2047.
     */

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
            abs(points[i] - (-2047 + 4094 * i / 32.0).roundToInt()) <= 1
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
                    val range = maxOf(abs(plus), abs(minus))
                    if (range > 0) out[servo.name] = ServoRuler(deployRawPerDeg = range / full)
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
                    out[servo.name] = ServoRuler(plusRawPerDeg = upRawPerDeg, minusRawPerDeg = downRawPerDeg,
                        upIsPlus = upDominant)
                }
            }
        }
        return out
    }

    private fun catalogRow(model: ModelThrows, name: String): ModeThrows? =
        model.rows.firstOrNull { it.mode.equals(name, ignoreCase = true) }

    private fun factoryDeg(mm: Float?, chordMm: Float): Double? =
        mm?.let { throwDegrees(it, chordMm).toDouble() }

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
            ?.flexDifferential?.values?.firstOrNull()?.let { abs(it) } ?: 0) / 100.0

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
                        (if (abs(minus) >= abs(plus)) minus else plus)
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

    /*
     * Reads both model texts as UTF-8 and derives per-servo rulers from the original text and the
     * measured references. For each matching servo in the candidate text, it sets one control input to
     * +2047 and then to -2047 and takes the change from the rest output sum. Dividing that change by a
     * raw-per-degree ruler factor gives degrees. Every servoSum call shares the same curves and rest
     * inputs; when stored is set, the curves first pass through storedCurveMap. Aileron up and down
     * throws come from aileronDegForSetup, not from probing.
     */
    // Builds the predicted factory throws for each servo from the original and candidate model texts,
    // and holds two numeric helpers (a rest-end scaling step and a bisection root finder).

    /**
     * A servo is skipped if its name maps to no surface, it has no ruler, or a needed function key
     * or ruler factor is null. Output follows the order of the candidate's servo blocks.
     */
    fun predictedFactoryThrows(
        originalBytes: ByteArray,
        candidateBytes: ByteArray,
        measured: Map<ReferenceKey, ReferenceThrow>,
        workingSetup: Int,
        stored: Boolean = true,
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
        if (aileronIdx == null) return refusedFactory(notes, warnings, listOf(
            "This file has no Aileron function \u2014 the factory build does not know this program's architecture and will not guess at it."))

        // ---- Identity: which setup is the working one ----
        val aileronSetups = parseFunctionSetups(t).firstOrNull { it.index == aileronIdx }
        // Only setups that exist on the Aileron function count as valid targets, both for the
        // Normal setup and for the Speed and Thermal setups picked below.
        val setupIndices = aileronSetups?.setups.orEmpty().map { it.index }.toSet()
        val mode0 = setupForMode["Normal"]
        if (mode0 == null)
            return refusedFactory(notes, warnings, listOf(
                "The factory build needs to know which setup is your standard one \u2014 none was given, and the app will not guess it from the file's labels."))
        if (mode0 !in setupIndices)
            return refusedFactory(notes, warnings, listOf(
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
            return refusedFactory(notes, warnings, listOf(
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
            return refusedFactory(notes, warnings, listOf(
                "This file's aileron servos cannot both be identified by name (left and right) \u2014 the factory build will not guess which servo is which."))

        // The differential's sign is copied from the file's own largest differential value.
        val differentialSign = run {
            // The value with the largest magnitude across every differential of every Aileron
            // setup decides the sign. For example, values 0, 12 and -25 give -25, so the sign is
            // -1. If every value is zero or none exists, the sign is null.
            val sign = aileronSetups?.setups.orEmpty().flatMap { it.flexDifferential.values }
                .maxByOrNull { abs(it) }?.takeIf { it != 0 }?.let { if (it < 0) -1 else +1 }
            if (sign == null) warnings += "The file carries no differential of its own to copy the sign from, so the factory differential was written negative \u2014 check on the bench that the DOWN-going aileron is the one that travels less."
            sign ?: -1
        }
        // A catalog differential percentage. With none published, 0 makes the down throw use the
        // same stick travel as the up throw.
        val diffPct = model.differentialPct() ?: 0

        // ---- The standard setup must not shape the aileron stick ----
        val flex = parseFunctionSetups(t).associateBy { it.index }
        val normal0 = aileronSetups?.setups?.firstOrNull { it.index == mode0 }
        val stickCurve = normal0?.curveIdx?.let { curves[it]?.points }
        // Only a Normal setup that names a curve, whose points exist and are not a pass-through,
        // is refused. A setup with no curve index passes.
        if (normal0?.curveIdx != null && stickCurve != null && !isIdentityPoints(stickCurve))
            return refusedFactory(notes, warnings, listOf(
                "Your standard setup shapes the aileron stick with curve ${normal0.curveIdx}, which is not a plain pass-through \u2014 the factory build solves throws for an unshaped stick and will not fight your shaping."))
        // A differential on the flaps or elevator is outside the throw model — decline.
        for ((index, name) in listOf(flapIdx to "Flaps", elevatorIdx to "Elevator")) {
            if (index == null) continue
            if (flex[index]?.setups?.firstOrNull { it.index == mode0 }
                    ?.flexDifferential?.values?.any { it != 0 } == true)
                return refusedFactory(notes, warnings, listOf(
                    "The $name function carries a differential in your standard setup \u2014 the factory build's throw model does not cover that, so it will not build over it."))
        }

        // primaryEdits maps a curve index to its working point list. Writes into the lists
        // returned by pointsOf are read back through this map when the edit list is built.
        val primaryEdits = hashMapOf<Int, MutableList<Int>>()
        // The Aileron function's rest input. Missing means 0, the stick centre.
        val rest1 = rests[aileronIdx] ?: 0

        // ---- Each aileron's primary curve, solved so both throws land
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
                ?: return refusedFactory(notes, warnings, listOf(
                    "${servo.name}: no sensor measurement for this aileron in the session \u2014 a factory build needs both ailerons measured, and it will not invent a ruler."))
            val mixers = parseMixers(t, servo)
            val path = mixers.firstOrNull { it.funcIndex == aileronIdx }
            val points = path?.let { curves[it.curveIndex]?.points }
            if (path == null || points == null || points.size != 33)
                return refusedFactory(notes, warnings, listOf(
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
                if (abs(minus) >= abs(span)) span = minus
                if (span > 0) +1 else if (span < 0) -1 else 0
            } else 0
            if (upSign == 0)
                return refusedFactory(notes, warnings, listOf(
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
            val d0 = deviationAt(points, r0.toDouble(), rest1.toDouble())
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
                kUp = upTarget / deviationAt(points, r0.toDouble(), plan.upInput)
                kDown = downTarget / deviationAt(points, r0.toDouble(), downInput)
            } else if (upSens != null) {
                kUp = upTarget / (deviationAt(points, r0.toDouble(), plan.upInput) - upSens)
                kDown = (downTarget + upSens * kUp) / deviationAt(points, r0.toDouble(), downInput)
            } else {
                kDown = downTarget / (deviationAt(points, r0.toDouble(), downInput) - downSens!!)
                kUp = (upTarget + downSens * kDown) / deviationAt(points, r0.toDouble(), plan.upInput)
            }
            // A non-positive factor would flip or flatten one side of the curve, and a non-finite
            // one comes from a zero deviation at the stick end, so either refuses the build.
            if (!kUp.isFinite() || !kDown.isFinite() || kUp <= 0 || kDown <= 0)
                return refusedFactory(notes, warnings, listOf(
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
            if (abs(southSpan) >= abs(span)) span = southSpan
            if (span != 0) {
                // The factor makes the larger excursion equal the butterfly raise in raw units.
                // For example, 8 deg at 20 raw/deg is 160 raw, and with an excursion of 200 this
                // gives k = 0.8. A flat crow curve (span 0) is left unedited.
                val k = bflyCrow * plan.ruler / abs(span)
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
            if (abs(curveValueAtD(points, plan.upInput) - rC) < uStar) {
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
            ?: return refusedFactory(notes, warnings, listOf("This file has no <Modelname> to set."))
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
            if (up == null || abs(up - ailUp) > 0.5)
                breach += "${plan.servo.name}: the built file's up throw grades ${up ?: Double.NaN} deg against the factory $ailUp — the build refuses itself."
            if (down == null || abs(down - ailDown) > 0.5)
                breach += "${plan.servo.name}: the built file's down throw grades ${down ?: Double.NaN} deg against the factory $ailDown — the build refuses itself."
            if (bflyCrow != null) {
                val crow = predDeg(predicted, plan.servo.name) { it.deployDeg }
                if (crow == null || abs(crow - bflyCrow) > 0.5)
                    breach += "${plan.servo.name}: the built file's crow raise grades ${crow ?: Double.NaN} deg against the factory $bflyCrow — the build refuses itself."
            }
        }
        if (bflyFlaps != null) for (side in listOf(PairEqualize.Side.LEFT, PairEqualize.Side.RIGHT)) {
            val servo = servoOf(servos, ModelSurface.FLAPS, side) ?: continue
            // A flap is graded only when it has a deploy ruler. Without one, its deploy was never
            // measurable.
            rulers[servo.name]?.deployRawPerDeg ?: continue
            val deploy = predDeg(predicted, servo.name) { it.deployDeg }
            if (deploy == null || abs(deploy - bflyFlaps) > 0.5)
                breach += "${servo.name}: the built file's deploy grades ${deploy ?: Double.NaN} deg against the factory $bflyFlaps — the build refuses itself."
        }
        if (elevFactory != null) {
            val servo = servoOf(servos, ModelSurface.ELEVATOR, null)
            if (servo != null && rulers[servo.name]?.plusRawPerDeg != null) {
                val up = predDeg(predicted, servo.name) { it.upDeg }
                val down = predDeg(predicted, servo.name) { it.downDeg }
                if (up == null || abs(up - elevFactory.first) > 0.5 ||
                    down == null || abs(down - elevFactory.second) > 0.5)
                    breach += "${servo.name}: the built file's throws grade ${up ?: Double.NaN} / ${down ?: Double.NaN} deg against the factory ${elevFactory.first} / ${elevFactory.second} — the build refuses itself."
            }
        }
        // Breaches are collected across every surface before refusing, so the refusal lists every
        // failed grade at once.
        if (breach.isNotEmpty())
            return refusedFactory(notes, warnings, breach)

        // Curve indices are reported in sorted order, and storedClampNotes compares the original
        // and rebuilt files with the session measurements.
        return FactoryOutcome(outBytes, realCurveEdits.keys.sorted(), chosenSetups, setupTrims, splitCurves,
            predicted, notes, warnings, emptyList(), armNotes,
            storedClampNotes(ownFileBytes, outBytes, measured, mode0))
    }


    /*
     * Holds the private helpers an export uses to turn measured reference throws into curve edits, and
     * to mask a file's changeable values so two files can be compared on everything else. The helpers
     * share `curvePoints`, a map of working 33-point curves: `pointsOf` seeds an entry from the file
     * the first time a curve is touched, and later steps such as `tailBuild` write into that same
     * list. `tailBuild` finds the servo for a surface, checks it has a reference throw and a symmetric
     * factory angle, then scales the curve on that servo's path. When an export is refused,
     * `refusedFactory` returns an empty byte array with the collected messages.
     */

    /**
     * The refusal result: an empty file carrying the collected notes, refusals and warnings.
     */
    private fun refusedFactory(
        notProgrammed: List<String>,
        warnings: List<String>,
        refused: List<String>,
    ): FactoryOutcome = FactoryOutcome(
        ByteArray(0),
        notProgrammed = notProgrammed,
        failures = refused,
        assumptions = warnings,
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
        notProgrammed: MutableList<String>,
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

    /**
     * Each entry carries the name shown to users; the factory gate below always grades design
     * language as LENTUS.
     */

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
                if (up == null || abs(up - specUp) > 0.5)
                    fails += "${servo.name}: up throw grades ${up ?: Double.NaN} deg against the factory $specUp."
                val down = truth?.downDeg
                if (down == null || abs(down - specDown) > 0.5)
                    fails += "${servo.name}: down throw grades ${down ?: Double.NaN} deg against the factory $specDown."
                val crowRaise = truth?.deployDeg
                if (specCrowRaise != null && (crowRaise == null || abs(crowRaise - specCrowRaise) > 0.5))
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
                if (degs == null || abs(degs - specCrow) > 0.5)
                    fails += "${servo.name}: deploy grades ${degs ?: Double.NaN} deg against the factory $specCrow."
            }
            // Equality is graded only when both sides produced a deploy: 20.2 and 19.6 against a
            // 20.0 spec each pass, but they differ by 0.6 and fail here.
            if (deploys.size == 2 && abs(deploys[0] - deploys[1]) > 0.5)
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
            if (up != null && dn != null && (abs(up - elevSpec.first) > 0.5 || abs(dn - elevSpec.second) > 0.5))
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
                if (abs(ud.first - upTarget) > 0.75 || abs(ud.second - dnTarget) > 0.75)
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
            if (abs(drift) > tolerance)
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


    /*
     * Builds a guided capture checklist from a model file's servo blocks and turns its uncovered rows
     * into export notes. captureList decodes the bytes, walks the servo blocks, maps each one to a
     * surface and, for ailerons and flaps, a side, and keeps one row per key. It then decides coverage
     * from measured throws through mapCovers or from calibrated labels through labelCovers.
     * captureGapLines calls captureList again with the same inputs and turns each uncovered row into a
     * message, so the two always agree. The data classes at the end describe what a build reports.
     */
    /**
     * CoreExport has no fields, so every result depends only on the arguments passed in.
     */
    /**
     * One row of the guided capture list: a surface servo or the spoiler
     * group, whether it is already covered, and the prompt to show for it.
     */
    data class CaptureItem(
        val label: String,
        val key: ReferenceKey?,
        val spoilers: Boolean,
        val covered: Boolean,
        val prompt: String
    )

    /**
     * The guided capture list for a build: one row per distinct surface and
     * side, ordered ailerons, flaps, elevator, rudder, then one row for the
     * spoiler group when the file has spoiler servos. Each row is flagged
     * covered or not and carries the prompt that explains the capture.
     * [captureGapLines] is derived from this list.
     */
    fun captureList(
        fileBytes: ByteArray,
        measured: Map<ReferenceKey, ReferenceThrow>,
        calibratedLabels: Set<String> = emptySet()
    ): List<CaptureItem> {
        /**
         * parseServoBlocks and spoilerServoBlocks both read this same decoded text.
         */
        val text = String(fileBytes, Charsets.UTF_8)
        val items = mutableListOf<CaptureItem>()
        val seen = mutableSetOf<ReferenceKey>()
        for (servo in parseServoBlocks(text)) {
            // A servo whose name resolves to no surface gets no row at all.
            val surface = surfaceForServoName(servo.name) ?: continue
            // Only ailerons and flaps get a side, so elevator and rudder keys have a null side.
            // Two elevator servos therefore share one key and produce a single row.
            val side = if (surface == ModelSurface.AILERONS || surface == ModelSurface.FLAPS)
                factoryServoSide(servo.name)
            else null
            val key = ReferenceKey(surface, side)
            // The first servo found for a key wins, and its name becomes the row's label and
            // prompt. Later servos with the same key are dropped.
            if (!seen.add(key)) continue
            // Flaps only deploy one way, so they need just a down throw. Every other surface also
            // needs an up throw.
            val measuredAll = mapCovers(measured, key, needsUp = surface != ModelSurface.FLAPS)
            // A calibrated label that resolves to this surface (and side) also
            // counts as covering it.
            val calibrated = measuredAll || labelCovers(calibratedLabels, surface, side)
            // This when has no else branch, so it must list every surface, and any new surface
            // needs a prompt here.
            val prompt = when (surface) {
                ModelSurface.AILERONS -> "${servo.name}: capture centre, full up and full down."
                ModelSurface.FLAPS -> "${servo.name}: capture centre and full deploy."
                ModelSurface.ELEVATOR -> "${servo.name}: capture centre, full up and full down."
                ModelSurface.RUDDER -> "${servo.name}: put the fuselage on its side and capture the rudder both ways — " +
                    "without a rudder capture the rudder cannot be programmed and keeps your file's settings."
            }
            items.add(
                CaptureItem(
                    label = servo.name,
                    key = key,
                    spoilers = false,
                    covered = calibrated,
                    prompt = prompt
                )
            )
        }
        val rank = mapOf(
            ModelSurface.AILERONS to 0, ModelSurface.FLAPS to 1,
            ModelSurface.ELEVATOR to 2, ModelSurface.RUDDER to 3
        )
        /**
         * sortBy is stable, so servos on the same surface stay in file order. Every key is
         * non-null at this point because the spoiler row, whose key is null, is only added below.
         */
        items.sortBy { rank[it.key!!.surface] }
        /**
         * The spoiler row is added after the sort, so it is always last. Its coverage comes only
         * from labels; the measured map is never checked for it.
         */
        if (spoilerServos(text, parseFunctions(text)).isNotEmpty()) {
            // Any spoiler label in the calibration set covers the group.
            val byLabel = calibratedLabels.any { it.contains("spoiler", ignoreCase = true) }
            items.add(
                CaptureItem(
                    label = "Spoilers",
                    key = null,
                    spoilers = true,
                    covered = byLabel,
                    prompt = "Spoilers: capture centre and full out — unmeasured spoilers are carried through " +
                        "exactly as your file has them."
                )
            )
        }
        return items
    }

    /**
     * Whether a calibrated label covers the surface: the label must not be a
     * V-tail label and must resolve to the surface, and for ailerons and
     * flaps the label's side (from [PairEqualize], else [ChannelAssignment])
     * must match the servo's side, so a "right aileron" label never claims
     * the left servo.
     */
    private fun labelCovers(
        labels: Set<String>,
        surface: ModelSurface,
        side: PairEqualize.Side?
    ): Boolean = labels.any { label ->
        if (isVTailLabel(label)) return@any false
        // A label must resolve to this exact surface; for example, an elevator label never covers
        // the rudder.
        if (surfaceForLabel(label) != surface) return@any false
        if (surface == ModelSurface.AILERONS || surface == ModelSurface.FLAPS) {
            // If neither lookup finds a side, labelSide is null. It then matches only a servo
            // whose own side is also null.
            val labelSide = PairEqualize.sideForLabel(label)
                ?: ChannelAssignment.servoSide(label)
            labelSide == side
        } else true
    }

    /**
     * Whether the measured throws for [key] cover what the surface needs: a
     * positive down throw and, when [needsUp], a positive up throw as well.
     */
    private fun mapCovers(
        measured: Map<ReferenceKey, ReferenceThrow>,
        key: ReferenceKey,
        needsUp: Boolean
    ): Boolean {
        // A key with no measured entry counts as not covered.
        val deflections = measured[key] ?: return false
        val down = deflections.downDeg
        // A down throw of zero or less counts as missing, so a downDeg of 0f fails this check.
        val downOk = down != null && down > 0f
        return if (needsUp) {
            val up = deflections.upDeg
            // For example, down 12 with up null gives false for an aileron, but the same values
            // pass for a flap because it skips this branch.
            downOk && up != null && up > 0f
        } else downOk
    }

    /**
     * The capture list's export note: one line per row that is not covered,
     * saying what the build does without that capture. Derived from
     * [captureList]; empty when every row is covered.
     */
    fun captureGapLines(
        fileBytes: ByteArray,
        measured: Map<ReferenceKey, ReferenceThrow>,
        calibratedLabels: Set<String> = emptySet()
    ): List<String> = captureList(fileBytes, measured, calibratedLabels)
        .filterNot { it.covered }
        .map { item ->
            when {
                // Spoilers are checked first because their key is null. Elevator rows have no case
                // of their own and fall through to the else branch.
                item.spoilers ->
                    "Spoilers: not captured — the build carries them through exactly as your file has them; a capture lets the app check them instead of trusting them."
                item.key?.surface == ModelSurface.AILERONS ->
                    "${item.label}: not captured — the factory build needs both ailerons measured and cannot be made without them."
                item.key?.surface == ModelSurface.FLAPS ->
                    "${item.label}: not captured — its deploy keeps your file's own programming."
                item.key?.surface == ModelSurface.RUDDER ->
                    "Rudder: not captured — it keeps your file's own programming. One capture, fuselage on its side, makes it programmable."
                else ->
                    "${item.label}: not captured — it keeps your file's own programming; one capture makes it programmable."
            }
        }

    /**
     * Warnings raised by a build: clipped crow, low headroom and one-sided
     * aileron servos.
     */
    data class BuildWarnings(
        val crowClips: List<CrowClip>,
        val lowHeadroom: List<HeadroomLow>,
        val oneSidedAilerons: List<String> = emptyList()
    )

    /** A servo whose centre the build moved from [oldCentre] to [newCentre]. */
    data class CentreChange(
        val servoIndex: Int,
        val servoName: String,
        val surface: ModelSurface?,
        val oldCentre: Int,
        val newCentre: Int
    )

    /** A servo whose crow delta from the template differs from the composed one. */
    data class CrowClip(val servoName: String, val templateDelta: Int, val composedDelta: Int)

    /** A curve block read from the file: its index, its points and the span of each point. */
    private data class CurveBlock(val index: Int, val points: List<Int>, val pointSpans: List<IntRange>)

    /*
     * Declares two immutable result holders grouped under one object. Each pairs generated XML bytes
     * with lists and maps reporting what was changed, predicted or noted. Every field except the
     * required ones defaults to empty or null.
     */

    /**
     * Only xml and changes must be passed, and differentialApplied stays null unless given.
     * Because xml is an array, the generated equals and hashCode compare it by reference, not by
     * content.
     */
    data class ExportOutcome(
        val xml: ByteArray,
        val changes: List<ServoChange>,
        val normalizedCurves: List<Int> = emptyList(),
        val centreChanges: List<CentreChange> = emptyList(),
        val curveEdits: List<Int> = emptyList(),
        val travelReversals: List<String> = emptyList(),
        val differentialApplied: Int? = null,
        val centreUnbooked: Map<String, Int> = emptyMap(),
        val predictedThrows: List<PredictedThrow> = emptyList(),
        val predictionNotes: List<String> = emptyList()
    )

    /**
     * Only xml is required. setupRows uses String keys, while differentialBySetup and
     * setupCurveScales use Int keys.
     */
    data class FactoryOutcome(
        val xml: ByteArray,
        val curveEdits: List<Int> = emptyList(),
        val setupRows: Map<String, Int> = emptyMap(),
        val differentialBySetup: Map<Int, Int> = emptyMap(),
        val setupCurveScales: Map<Int, Double> = emptyMap(),
        val predictedThrows: List<FactoryThrow> = emptyList(),
        val notProgrammed: List<String> = emptyList(),
        val assumptions: List<String> = emptyList(),
        val failures: List<String> = emptyList(),
        val armedFunctions: List<String> = emptyList(),
        val predictionNotes: List<String> = emptyList()
    )


    /*
     * Declares immutable record types under one object, with no logic of their own. The public types
     * hold path sign flags, per-servo throw angles and servo headroom. The private types pair
     * per-function differential, rate and mode-mask values with the IntRange spans they were read
     * from. Nullable fields mark values that may be absent.
     */
    /**
     * Private nested classes are visible only inside this object's body.
     */

    /** Sign flags for the roll, crow, flap and flap-camber paths, with two preset variants. */
    data class PathSigns(
        val roll: Boolean, val crow: Boolean, val flap: Boolean, val flapCamber: Boolean,
    ) {
        /**
         * As a data class, any PathSigns with the same four flags equals a preset, e.g.
         * PathSigns(true, true, true, true) == EXPLORER.
         */
        companion object {
            val EXPLORER = PathSigns(true, true, true, true)
            /**
             * DONOR inverts every EXPLORER flag, so a mix of true and false matches neither
             * preset.
             */
            val DONOR    = PathSigns(false, false, false, false)
        }
    }

    /** Throw angles of one servo, with the surface it drives if known. */
    data class FactoryThrow(
        val servoName: String, val surface: ModelSurface?,
        val upDeg: Double?, val downDeg: Double?, val deployDeg: Double?,
    )

    /** Differential and rate values of one function, with the spans they were read from. */
    private data class FunctionBlock(
        val index: Int,
        val name: String,
        val controlDifferential: Int?,
        val controlDifferentialSpan: IntRange?,
        val flexDifferential: Map<String, Int>,
        val flexDifferentialSpans: Map<String, IntRange>,
        val flexRate: Map<String, Int>,
    )

    /** Function-mode masks of one function, with the spans they were read from. */
    private data class FunctionModeInfo(
        val index: Int,
        val name: String,
        val fmMask: Int,
        val fmMaskSpan: IntRange?,
        val fmDiffMask: Int,
        val fmDiffMaskSpan: IntRange?,
        val differsPerMode: Boolean,
    )

    /** Per function: the list of its setups. */
    private data class FunctionSetups(val index: Int, val name: String, val setups: List<SetupFields>)

    /** A function index paired with a curve index. */
    private data class MixerEntry(val funcIndex: Int, val curveIndex: Int)

    /** Remaining headroom of a servo on its plus or minus side. */
    data class HeadroomLow(val servoName: String, val plusSide: Boolean, val headroom: Int)

    /*
     * Groups value types for servo endpoint changes, reference throws and predicted throws; the object
     * keeps no state and has no methods, and its two private types are usable only inside it.
     */

    data class ServoChange(
        val servoIndex: Int,
        val servoName: String,
        val surface: ModelSurface?,
        val oldMin: Int,
        val oldMax: Int,
        val newMin: Int,
        val newMax: Int
    )

    /**
     * Generated equals and hashCode compare all three fields, so keys that differ only in
     * vTailPanel are distinct.
     */
    data class ReferenceKey(
        val surface: ModelSurface?,
        val side: PairEqualize.Side?,
        val vTailPanel: Boolean = false
    )

    /**
     * Either angle may be null, leaving that direction without a reference.
     */
    data class ReferenceThrow(
        val upDeg: Float?,
        val downDeg: Float?
    )

    private data class ServoBlock(
        val index: Int,
        val name: String,
        val centre: Int,
        val centreSpan: IntRange?,
        val minValue: Int,
        val maxValue: Int,
        val minSpan: IntRange,
        val maxSpan: IntRange,
        val blockStart: Int,
        val blockEnd: Int
    )

    private data class RestPrediction(
        val rawDelta: Int,
        val errorDeg: Double?,
        val rulerRawPerDeg: Double?
    )

    data class PredictedThrow(
        val servoName: String,
        val surface: ModelSurface?,
        val plusRaw: Int,
        val minusRaw: Int,
        val plusDeg: Double?,
        val minusDeg: Double?,
        val plusMonitorPoints: Double,
        val minusMonitorPoints: Double
    )


    /*
     * Holds only data shapes with no behavior: two public enums, a public servo target record, and
     * private records for setup fields, travel limits and per-degree servo ratios.
     */

    private data class SetupFields(
        val index: Int,
        val curveIdx: Int?,
        val curveIdxSpan: IntRange?,
        val flexDifferential: Map<String, Int>,
        val flexDifferentialSpans: Map<String, IntRange>,
        val flexRate: Map<String, Int> = emptyMap(),
    )

    /**
     * Each constant carries a display name, so SKYPARK shows as "SkyPark Pro".
     */


    data class ServoTarget(val surface: ModelSurface?, val side: PairEqualize.Side?, val vTailPanel: Boolean = false)

    private data class TravelEntry(
        val funcIndex: Int,
        val curveIndex: Int,
        val travelMin: Int,
        val travelMax: Int,
    )

    /**
     * Every ratio defaults to null and upIsPlus defaults to true, so a bare ServoRuler() is a
     * valid value.
     */
    private data class ServoRuler(
        val primaryRawPerDeg: Double? = null,
        val deployRawPerDeg: Double? = null,
        val plusRawPerDeg: Double? = null,
        val minusRawPerDeg: Double? = null,
        val upIsPlus: Boolean = true,
    )

    /** Curve rewrites for a SkyPark-architecture template: each path follows [signs], then scales. */
    private fun skyarchCurveTransforms(
        text: String,
        scales: Map<ModelSurface, CockpitSxExport.SurfaceScale>,
        sideScales: Map<ModelSurface, Map<PairEqualize.Side, CockpitSxExport.SurfaceScale>>,
        signs: PathSigns,
    ): Map<Int, List<Int>> = wingCurveTransforms(text, Template.SKYARCH, scales, sideScales, signs, null)

    /** Curve rewrites for a hand-built template; a given crow angle sizes the crow curves. */
    private fun handbuildCurveTransforms(
        text: String,
        scales: Map<ModelSurface, CockpitSxExport.SurfaceScale>,
        sideScales: Map<ModelSurface, Map<PairEqualize.Side, CockpitSxExport.SurfaceScale>>,
        crowSpecDeg: Float?,
    ): Map<Int, List<Int>> =
        wingCurveTransforms(text, Template.HANDBUILD, scales, sideScales, null, crowSpecDeg?.toDouble())

    /**
     * Per curve of a wing servo's mixer paths: mirrored about its rest value where the path sign
     * is inverted, the primary path scaled per direction, and crow paths sized by crowScaleFactor.
     */
    private fun wingCurveTransforms(
        text: String, template: Template,
        scales: Map<ModelSurface, CockpitSxExport.SurfaceScale>,
        sideScales: Map<ModelSurface, Map<PairEqualize.Side, CockpitSxExport.SurfaceScale>>,
        signs: PathSigns?, crowDeg: Double?,
    ): Map<Int, List<Int>> {
        val functions = parseFunctions(text)
        val curves = parseCurves(text)
        val rest = restInputs(text, curves)
        val out = LinkedHashMap<Int, List<Int>>()
        for (servo in parseServoBlocks(text)) {
            val target = servoTarget(template, servo.name)
            val surface = target.surface
            if (surface != ModelSurface.AILERONS && surface != ModelSurface.FLAPS) continue
            val scale = scaleFor(target, scales, sideScales, emptyMap())
            val mixers = parseMixers(text, servo)
            val primary = mixers.firstOrNull { isPrimaryFunction(functions[it.funcIndex], surface) }
            val primaryPoints = primary?.let { curves[it.curveIndex]?.points }
            val primaryRest = primaryPoints?.let { curveValueAt(it, rest[primary.funcIndex] ?: 0) } ?: 0
            for (m in mixers) {
                if (m.curveIndex in out) continue
                val name = functions[m.funcIndex] ?: continue
                val points = curves[m.curveIndex]?.points?.takeIf { it.size == 33 } ?: continue
                val k = curveValueAt(points, rest[m.funcIndex] ?: 0)
                val flip = signs != null && when {
                    name.startsWith("Aileron") -> !signs.roll
                    name.startsWith("Crow") -> !signs.crow
                    name.startsWith("Camber") -> !signs.flapCamber
                    isPrimaryFunction(name, ModelSurface.FLAPS) -> !signs.flap
                    else -> false
                }
                var next = if (flip) reflectAbout(points, k) else points
                if (m == primary && scale != null) {
                    next = next.map { k + scaleEndpoint(it - k, if (it >= k) scale.scalePlus else scale.scaleMinus) }
                } else if (name.startsWith("Crow")) {
                    val factor = crowScaleFactor(template, target, next, k, primaryPoints, primaryRest, scale, crowDeg)
                    if (factor != null) next = compressAbout(next.map { k + ((it - k) * factor).roundToInt() }, k)
                }
                if (next != points) out[m.curveIndex] = next
            }
        }
        return out
    }

    /** Swaps FuncTravelMin and FuncTravelMax on every mixer path of the wing servos, with their names. */
    private fun funcTravelSwapEdits(text: String, template: Template): Pair<List<Triple<Int, Int, String>>, List<String>> {
        val edits = ArrayList<Triple<Int, Int, String>>()
        val names = ArrayList<String>()
        for (servo in parseServoBlocks(text)) {
            val surface = servoTarget(template, servo.name).surface
            if (surface != ModelSurface.AILERONS && surface != ModelSurface.FLAPS) continue
            var cursor = servo.blockStart
            val before = edits.size
            while (true) {
                val s = text.indexOf("<SERVOMIXER>", cursor).takeIf { it in 0 until servo.blockEnd } ?: break
                cursor = text.indexOf("</SERVOMIXER>", s).takeIf { it in 0 until servo.blockEnd } ?: break
                val min = valueSpan(text, "FuncTravelMin", s, cursor) ?: continue
                val max = valueSpan(text, "FuncTravelMax", s, cursor) ?: continue
                if (text.substring(min).trim() == text.substring(max).trim()) continue
                edits.add(Triple(min.first, min.last + 1, text.substring(max).trim()))
                edits.add(Triple(max.first, max.last + 1, text.substring(min).trim()))
            }
            if (edits.size > before) names.add(servo.name)
        }
        return Pair(edits, names)
    }

    /** Flight-mode masks of every function; it differs per mode when its setups disagree. */
    private fun parseFunctionModeInfo(text: String): List<FunctionModeInfo> {
        val setups = parseFunctionSetups(text).associateBy { it.index }
        val out = ArrayList<FunctionModeInfo>()
        var cursor = 0
        while (true) {
            val start = text.indexOf("<FUNCTION>", cursor).takeIf { it >= 0 } ?: break
            cursor = text.indexOf("</FUNCTION>", start).takeIf { it >= 0 }?.plus("</FUNCTION>".length) ?: break
            val index = valueSpan(text, "Index", start, cursor)?.let { text.substring(it).trim().toIntOrNull() } ?: continue
            val name = valueSpan(text, "Name", start, cursor)?.let { text.substring(it).trim() } ?: continue
            val maskSpan = valueSpan(text, "FmMask", start, cursor)
            val diffSpan = valueSpan(text, "FmDiffMask", start, cursor)
            val own = setups[index]?.setups.orEmpty().map { it.curveIdx to it.flexDifferential.values.toList() }
            out.add(FunctionModeInfo(
                index, name,
                maskSpan?.let { text.substring(it).trim().toIntOrNull() } ?: 0, maskSpan,
                diffSpan?.let { text.substring(it).trim().toIntOrNull() } ?: 0, diffSpan,
                own.distinct().size > 1,
            ))
        }
        return out
    }

    /** Arms Single (FM_SINGLE_MASK) on each function whose setups differ per mode; returns the text and notes. */
    private fun armPerModeFunctions(text: String): Pair<String, List<String>> {
        val edits = ArrayList<Triple<Int, Int, String>>()
        val notes = ArrayList<String>()
        for (fn in parseFunctionModeInfo(text)) {
            if (!fn.differsPerMode) continue
            val spans = listOfNotNull(fn.fmMaskSpan.takeIf { fn.fmMask == 0 }, fn.fmDiffMaskSpan.takeIf { fn.fmDiffMask == 0 })
            if (spans.isEmpty()) continue
            spans.forEach { edits.add(Triple(it.first, it.last + 1, FM_SINGLE_MASK.toString())) }
            notes.add("${fn.name}: flight-mode setting armed Single, so each mode runs its own setup.")
        }
        val out = StringBuilder(text)
        for ((s, e, r) in edits.sortedByDescending { it.first }) out.replace(s, e, r)
        return Pair(out.toString(), notes)
    }

    /** Servos whose stored (clamped) prediction differs from the live one by more than 0.05°. */
    private fun storedClampNotes(
        ownFileBytes: ByteArray, outBytes: ByteArray,
        measured: Map<ReferenceKey, ReferenceThrow>, setup: Int,
    ): List<String> {
        val live = predictedFactoryThrows(ownFileBytes, outBytes, measured, setup, stored = false).associateBy { it.servoName }
        return predictedFactoryThrows(ownFileBytes, outBytes, measured, setup).mapNotNull { s ->
            val l = live[s.servoName] ?: return@mapNotNull null
            val differs = listOf(s.upDeg to l.upDeg, s.downDeg to l.downDeg, s.deployDeg to l.deployDeg)
                .any { (a, b) -> a != null && b != null && abs(a - b) > 0.05 }
            if (differs) "${s.servoName}: the radio stores curve points clamped to ±2047, so its stored throw differs from the live command." else null
        }
    }

    /** Each used flight mode that a function's mask selects must have that function's setup. */
    private fun modeChainFailures(xml: ByteArray): List<String> {
        val text = String(xml, Charsets.UTF_8)
        val used = usedFlightModeIndices(text)
        val setups = parseFunctionSetups(text).associateBy { it.index }
        val fails = ArrayList<String>()
        for (fn in parseFunctionModeInfo(text)) {
            val own = setups[fn.index]?.setups.orEmpty().map { it.index }.toSet()
            for (mode in used) {
                if (fn.fmMask and (1 shl mode) == 0 || mode in own) continue
                fails.add("The ${fn.name} function selects its own setup in flight mode $mode, but has no SETUP $mode.")
            }
        }
        return fails
    }
}
