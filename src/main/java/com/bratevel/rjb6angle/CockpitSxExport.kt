/*
 * Reads a servo template XML, scales the first and third of each servo's five curve points, and
 * returns the rewritten file together with a list of changed servos. build parses the bytes once,
 * gathers every servo that has exactly five points, and applies segment, side or surface scales.
 * It then either writes the new points straight into the DOM or hands them to applyPlacements,
 * which rebuilds servo blocks and mapServo codes from a placement list. All steps mutate the same
 * Document, so serialization must run last. The other public helpers read the same kind of
 * template to list surfaces without calibration, list servo names with their codes, and build
 * export file names.
 */
package com.bratevel.rjb6angle

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import kotlin.math.roundToInt
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Builds a model XML export from a template, scaling the endpoints of each
 * servo's five `<servoCurvePoints>` values.
 */
object CockpitSxExport {

    /**
     * Per-surface scalars passed in by the caller. A null scalar leaves the
     * corresponding template endpoint untouched.
     */
    data class SurfaceScale(
        val scalePlus: Float?,
        val scaleMinus: Float?,
        val flapNote: String? = null,
    )

    /** One changed servo row. */
    data class ServoChange(
        val servoIndex: Int,           // 0-based servo position
        val servoName: String,         // e.g. "5: Aileron_L_in"
        val surface: ModelSurface?,    // null if name didn't classify
        val oldPoints: List<Int>,      // points before scaling
        val newPoints: List<Int>,      // after scaling
    )

    /** What the caller gets back to drive the preview + write flow. */
    data class ExportOutcome(
        val xml: ByteArray,
        val changes: List<ServoChange>,
        val elementCount: Int,
    )

    /**
     * index is the servo's position among all servo elements in the document, so servos skipped
     * for not having five points leave gaps. points holds the live DOM elements, so writing their
     * text changes the document itself.
     */
    private data class ServoInfo(
        val index: Int,
        val name: String,
        val old: List<Int>,
        val points: List<Element>,
    )

    /**
     * @param placements When non-null, the servo names, points and
     *   `<mapServo>` codes are rewritten from this placement list.
     *   Null = scaled points are written in place into the template.
     * @param segmentScales Per-segment scales keyed by segment key; they take
     *   precedence over side and surface scales.
     */
    fun build(
        templateBytes: ByteArray,
        scales: Map<ModelSurface, SurfaceScale>,
        sideScales: Map<ModelSurface, Map<PairEqualize.Side, SurfaceScale>> = emptyMap(),
        placements: List<ChannelAssignment.Placement>? = null,
        segmentScales: Map<String, SurfaceScale> = emptyMap(),
    ): ExportOutcome {
        val doc = parseTemplate(templateBytes)
        /**
         * Only servos with exactly five servoCurvePoints children are kept; toInt on a non-numeric
         * point throws NumberFormatException and aborts the whole build.
         */
        val servos: List<ServoInfo> = run {
            val nodes = doc.getElementsByTagName("servo")
            (0 until nodes.length).mapNotNull { i ->
                val el = nodes.item(i) as Element
                val points = childElements(el, "servoCurvePoints")
                if (points.size != 5) return@mapNotNull null
                ServoInfo(
                    index = i,
                    name = childText(el, "name").orEmpty(),
                    old = points.map { it.textContent.trim().toInt() },
                    points = points,
                )
            }
        }
        /**
         * Changes for placements without a template servo are added first, then template servos in
         * document order.
         */
        val changes = mutableListOf<ServoChange>()
        // With placements, the final points per template servo are collected
        // here instead of being written in place.
        val genServos: HashMap<Int, List<Int>>? =
            if (placements != null) HashMap() else null
        // Points for placements without a template servo, keyed by output
        // index, derived from the first segment-1 servo of the same function slot.
        val syntheticOld = HashMap<Int, List<Int>>()
        if (placements != null) {
            val oldByIndex = servos.associate { it.index to it.old }
            for (p in placements) {
                if (p.templateServoIndex != -1) continue
                // The source is the first servo with the same function slot whose name has segment
                // 1 or no segment at all, since a null segment counts as 1.
                val seg1 = servos.firstOrNull {
                    ChannelAssignment.functionSlotForServoName(it.name) ==
                        p.functionSlot &&
                        (ChannelAssignment.segmentOf(it.name)?.segment ?: ChannelAssignment.SEGMENT_DEFAULT) ==
                        ChannelAssignment.SEGMENT_DEFAULT
                }?.index
                val s = segmentScales[p.segmentKey]
                // Only the first and third points are scaled. For example, source points [-100, 0,
                // 100, 5, 5] with scaleMinus 0.8 and scalePlus 1.2 give [-80, 0, 110, 5, 5],
                // because 120 is clamped to 110. Without a segment scale or a source servo, all
                // five points are zero.
                val points = if (s != null && seg1 != null) {
                    val old = oldByIndex.getValue(seg1)
                    listOf(
                        scaleEndpoint(old[0], s.scaleMinus), old[1],
                        scaleEndpoint(old[2], s.scalePlus),
                        old[3], old[4],
                    )
                } else listOf(0, 0, 0, 0, 0)
                syntheticOld[p.outputIndex] = points
                // A zero list with no source servo is never reported; a scaled one is reported
                // only when it differs from its source's points.
                if (s != null && seg1 != null) {
                    val old = oldByIndex.getValue(seg1)
                    val firstNew = syntheticOld.getValue(p.outputIndex)
                    if (firstNew != old) changes += ServoChange(
                        servoIndex = p.outputIndex,
                        servoName = p.writeName,
                        surface = surfaceForServoName(p.writeName),
                        oldPoints = old,
                        newPoints = firstNew,
                    )
                }
            }
        }
        for (servo in servos) {
            val name = servo.name
            val old = servo.old
            val surface = surfaceForServoName(name)
            val new = old.toMutableList()
            // A servo is scaled only when its surface has an entry in scales. A segment or side
            // scale alone does nothing for a surface that is missing from that map.
            if (surface != null && surface in scales) {
                val seg = ChannelAssignment.segmentOf(name)
                // An assigned segment scale wins outright for its own
                // segment; otherwise the side scale, then the surface scale.
                val segScale = seg?.let {
                    segmentScales[ChannelAssignment.segmentKey(it)]
                }
                // Precedence runs segment scale, then side scale, then surface scale. A servo in a
                // segment with no entry in segmentScales falls through to its side scale or the
                // surface scale.
                val s: SurfaceScale = segScale
                    ?: (servoSide(name)?.let { sideScales[surface]?.get(it) })
                    ?: scales.getValue(surface)
                new[0] = scaleEndpoint(old[0], s.scaleMinus)
                new[2] = scaleEndpoint(old[2], s.scalePlus)
            }
            // In placement mode the change is still recorded under the template index, even though
            // the final output position may differ.
            if (new != old) {
                changes += ServoChange(
                    servoIndex = servo.index,
                    servoName = name,
                    surface = surface,
                    oldPoints = old,
                    newPoints = new,
                )
            }
            when {
                // In placement mode nothing is written here. Every five-point servo gets an entry,
                // changed or not, so applyPlacements can look up final points by template index.
                genServos != null -> genServos[servo.index] = new.toList()
                // Scale mode: write back the scaled points into the template XML.
                new != old -> servo.points.forEachIndexed { i, el ->
                    if (new[i] != old[i]) el.textContent = new[i].toString()
                }
            }
        }
        // Placement mode: rewrite the servo blocks and mapServo codes.
        if (placements != null && genServos != null) {
            // Runs after every template servo has its entry in genServos, which applyPlacements
            // reads by source index.
            applyPlacements(doc, servos, genServos, syntheticOld, placements)
        }
        /**
         * Serialization has to follow all DOM writes, because both modes edit the parsed document
         * in place.
         */
        val xml = serializeCockpitsx(doc)
        /**
         * countElements walks the modified document, so it counts the elements as they are after
         * any rewrites.
         */
        return ExportOutcome(xml, changes, countElements(doc))
    }

    /**
     * Writes each placement's name, points and function code into the servo
     * and mapServo at its output index; template servos that are used as a
     * placement source but receive no placement themselves are cleared.
     */
    private fun applyPlacements(
        doc: Document,
        infos: List<ServoInfo>,
        genNew: Map<Int, List<Int>>,
        syntheticOld: Map<Int, List<Int>>,
        placements: List<ChannelAssignment.Placement>,
    ) {
        // Only the first direct name child is set; a servo without one is left unnamed and no
        // error is raised.
        fun setName(el: Element, v: String) {
            for (i in 0 until el.childNodes.length) {
                val n = el.childNodes.item(i)
                if (n.nodeType == Node.ELEMENT_NODE &&
                    n.nodeName == "name"
                ) { n.textContent = v; return }
            }
        }

        // Writes as many points as both lists share; extra values are ignored, and extra elements
        // keep their template text.
        fun setPoints(el: Element, vals: List<Int>) {
            val pts = childElements(el, "servoCurvePoints")
            pts.indices.forEach { k ->
                vals.getOrNull(k)?.let { pts[k].textContent = it.toString() }
            }
        }

        // An index beyond the mapServo list is ignored without error.
        fun setMap(maps: List<Element>, i: Int, code: Int) {
            maps.getOrNull(i)?.textContent = code.toString()
        }
        // This list holds every servo element, not only five-point ones, so position i lines up
        // with ServoInfo.index and Placement.outputIndex.
        val servoNodes = doc.getElementsByTagName("servo")
        val servos = (0 until servoNodes.length)
            .map { servoNodes.item(it) as Element }
        val infoByIndex = infos.associateBy { it.index }

        // `<mapServo>` codes run parallel to the servo order.
        val maps = doc.getElementsByTagName("mapServo").let {
            (0 until it.length).map { i -> it.item(i) as Element }
        }
        val zeroPts = listOf(0, 0, 0, 0, 0)
        // associateBy keeps the last placement when two share an outputIndex. An outputIndex at or
        // beyond the servo count is never written.
        val inList = placements.associateBy { it.outputIndex }
        // Template servos consumed as a placement source.
        val consumed = placements.map { it.templateServoIndex }.toSet()

        for (i in servos.indices) {
            val p = inList[i]
            if (p != null) {
                val el = servos[i]
                // The prefix is 1-based, so output index 4 is named "5: " followed by writeName.
                setName(el, "${i + 1}: ${p.writeName}")
                // genNew already holds every five-point servo, so the old points and zeros are
                // only reached for a source without five points or a missing synthetic entry.
                val pts = if (p.templateServoIndex >= 0) {
                    genNew[p.templateServoIndex]
                        ?: infoByIndex[p.templateServoIndex]?.old ?: zeroPts
                } else {
                    syntheticOld[p.outputIndex] ?: zeroPts
                }
                setPoints(el, pts)
                setMap(maps, i, p.functionSlot)
            } else if (i in consumed) {
                val el = servos[i]
                setName(el, "")
                setPoints(el, zeroPts)
                setMap(maps, i, 0)
            }
        }
    }

    /**
     * Surfaces named by the template's servos that have no calibration,
     * in the order ailerons, flaps, elevator, rudder.
     */
    fun fullThrowSurfaces(
        templateBytes: ByteArray,
        calibrations: Map<ModelSurface, SurfaceScale>,
    ): List<ModelSurface> {
        // Unlike build, this scans every servo element, whatever its number of points.
        val doc = parseTemplate(templateBytes)
        val found = mutableSetOf<ModelSurface>()
        val servos = doc.getElementsByTagName("servo")
        for (i in 0 until servos.length) {
            val name = childText(servos.item(i) as Element, "name").orEmpty()
            surfaceForServoName(name)?.let { found += it }
        }
        // The fixed list sets the output order regardless of the order in the template.
        return listOf(
            ModelSurface.AILERONS, ModelSurface.FLAPS,
            ModelSurface.ELEVATOR, ModelSurface.RUDDER,
        ).filter { it in found && it !in calibrations }
    }

    /** Servo names paired with their `<mapServo>` code (0 when missing or not a number). */
    fun servoTable(fileBytes: ByteArray): List<Pair<String, Int>> {
        // Codes are paired with servos by position; a servo beyond the last mapServo gets 0.
        val doc = parseTemplate(fileBytes)
        val codes = ArrayList<Int>()
        val mapNodes = doc.getElementsByTagName("mapServo")
        for (i in 0 until mapNodes.length) {
            codes += mapNodes.item(i).textContent.trim().toIntOrNull() ?: 0
        }
        val servoNodes = doc.getElementsByTagName("servo")
        return (0 until servoNodes.length).map { i ->
            val el = servoNodes.item(i) as Element
            childText(el, "name").orEmpty() to (codes.getOrNull(i) ?: 0)
        }
    }

    /**
     * Maps a channel's servo `name` (e.g. "4: Aileron_R_in", "5: Wing_Flap") to
     * the app's `ModelSurface` enum. Returns null for names we don't recognise.
     */
    fun surfaceForServoName(name: String): ModelSurface? {
        // Order of checks matters: "flaperon" contains "flap", so it is tested with aileron first.
        // For example, "5: Aileron_L_in" maps to AILERONS and "5: Wing_Flap" to FLAPS.
        val n = name.lowercase(Locale.US)
        return when {
            // Flaperons are aileron surfaces for scaling purposes.
            "aileron" in n || "flaperon" in n -> ModelSurface.AILERONS
            "flap" in n -> ModelSurface.FLAPS
            "elevator" in n -> ModelSurface.ELEVATOR
            "rudder" in n -> ModelSurface.RUDDER
            else -> null
        }
    }

    // ---- Internals ----

    private fun servoSide(name: String): PairEqualize.Side? =
        ChannelAssignment.servoSide(name)

    private fun parseTemplate(bytes: ByteArray): Document {
        // Each setFeature is wrapped in runCatching because a parser that does not support a
        // feature throws; such a feature is skipped silently and parsing goes on.
        val factory = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = false
            // Never resolve external entities or DTDs from a template.
            runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
            runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
            runCatching { setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
        }
        return factory.newDocumentBuilder().parse(ByteArrayInputStream(bytes))
    }

    /**
     * Scales an endpoint by the given factor, rounded to the nearest int and
     * clamped to ±110. A null factor leaves the value unchanged.
     */
    private fun scaleEndpoint(value: Int, percent: Float?): Int {
        if (percent == null) return value  // null = leave this endpoint untouched
        // roundToInt rounds halves up, so 100 × 0.854 gives 85, 0.5 rounds to 1, and -100 × 1.25
        // gives -125, which is then clamped to -110.
        val scaled = (value * percent).roundToInt()
        return scaled.coerceIn(-110, 110)
    }

    /**
     * Serializes the document as ISO-8859-1 XML, puts a line break after the
     * XML declaration, expands self-closing tags to open/close pairs and
     * uses CRLF line endings with a trailing CRLF.
     */
    private fun serializeCockpitsx(doc: Document): ByteArray {
        // STANDALONE yes and INDENT no shape the declaration and keep the document's own
        // whitespace; the same ISO-8859-1 charset is used to decode and re-encode, so bytes map
        // one to one.
        val transformer = TransformerFactory.newInstance().newTransformer().apply {
            setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1")
            setOutputProperty(OutputKeys.STANDALONE, "yes")
            setOutputProperty(OutputKeys.INDENT, "no")
            setOutputProperty(OutputKeys.METHOD, "xml")
        }
        val buf = ByteArrayOutputStream()
        transformer.transform(DOMSource(doc), StreamResult(buf))
        var xml = String(buf.toByteArray(), Charsets.ISO_8859_1)
        // Line break after the XML declaration.
        val prologEnd = xml.indexOf("?>")
        if (prologEnd >= 0) {
            val split = prologEnd + 2
            xml = xml.substring(0, split) + "\n" + xml.substring(split)
        }
        // Expand empty tags.
        xml = xml.replace(Regex("<([A-Za-z][A-Za-z0-9_.\\-]*)/>")) {
            "<${it.groupValues[1]}></${it.groupValues[1]}>"
        }
        // A prior regex step turns bodiless tags without attributes, such as "<name/>", into
        // "<name></name>". This step then turns every LF into CRLF, including the one added after
        // the declaration.
        xml = xml.replace("\n", "\r\n")
        // Output always ends in CRLF, even when the transformer emits no final newline.
        if (!xml.endsWith("\r\n")) xml += "\r\n"
        return xml.toByteArray(Charsets.ISO_8859_1)
    }

    /**
     * Recursive count of element nodes; a Document node itself counts 0, and only its descendants
     * add to the total.
     */
    private fun countElements(node: Node): Int {
        var n = if (node.nodeType == Node.ELEMENT_NODE) 1 else 0
        val kids = node.childNodes
        for (i in 0 until kids.length) n += countElements(kids.item(i))
        return n
    }

    /**
     * Looks only at direct children, never deeper descendants. It returns the first match's text,
     * or null when there is none.
     */
    private fun childText(parent: Element, tag: String): String? {
        val kids = parent.childNodes
        for (i in 0 until kids.length) {
            val n = kids.item(i)
            if (n.nodeType == Node.ELEMENT_NODE && n.nodeName == tag)
                return n.textContent
        }
        return null
    }

    /**
     * Direct children with the tag, in document order; the five-point check in build relies on
     * this order matching the curve points.
     */
    private fun childElements(parent: Element, tag: String): List<Element> {
        val out = mutableListOf<Element>()
        val kids = parent.childNodes
        for (i in 0 until kids.length) {
            val n = kids.item(i)
            if (n.nodeType == Node.ELEMENT_NODE && n.nodeName == tag)
                out += n as Element
        }
        return out
    }

    /** True when any calibrated surface has a non-null endpoint to scale. */
    fun hasUsableScale(scales: Map<ModelSurface, SurfaceScale>): Boolean =
        scales.values.any { it.scalePlus != null || it.scaleMinus != null }

    /**
     * Strips characters that would produce an unfriendly filename.
     * Keeps alnum and underscore.
     */
    fun sanitiseName(name: String): String {
        // Spaces are removed, then every other non-alphanumeric character except the underscore,
        // then runs of underscores collapse to one and edge underscores are trimmed. For example,
        // " My Plane-2 " becomes "MyPlane2" and "__a__b_" becomes "a_b".
        val s = name.trim().replace(Regex("[ ]"), "")
            .replace(Regex("[^A-Za-z0-9_]"), "")
            .replace(Regex("_+"), "_").trim('_')
        // A name with no letters, digits or inner underscores throws IllegalArgumentException, and
        // so does exportFileName, which calls this function.
        require(s.isNotEmpty()) { "model name '$name' has no usable characters after sanitising" }
        return s
    }

    /** `<slot:03d>_<modelName>_24.xml` */
    fun exportFileName(slot: Int, modelName: String): String =
        String.format(Locale.US, "%03d_%s_%s.xml", slot.coerceIn(0, 999), sanitiseName(modelName), FILENAME_SUFFIX)

    /** Suffix used in export file names. */
    const val FILENAME_SUFFIX = "24"

    /** Default model slot. */
    const val DEFAULT_SLOT = 9

    /** SHA-256 of the bundled template bytes. */
    const val TEMPLATE_SHA256 =
        "68234a8f03c13167b050815fc0ae12162fe3c59a26b1db3a5af7454c589abc01"

    /** Element count of the bundled template. */
    const val TEMPLATE_ELEMENT_COUNT = 2201
}
