/*
 * Prepares a model for export to a template file. It picks a template for the model, says where
 * the wing servo direction comes from, maps servo names to a surface and side, and scales measured
 * throws to each template's reference throws in degrees. The chosen template is the key into
 * SERVO_TARGETS, REFERENCE_THROWS and the pinned hash, and the result of referenceThrow is the
 * input to referenceScale. It also turns model names into export file names. It reads servo and
 * function blocks from template XML by plain string search between tags, without an XML parser.
 */
package com.bratevel.rjb6angle

import java.util.Locale
import kotlin.math.abs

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
            ?: if (model.isVTail) Template.STORK else Template.HANDBUILD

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

}
