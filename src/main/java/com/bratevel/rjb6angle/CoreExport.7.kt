/*
 * Turns a model export's XML text into report lines by using regexes and indexOf scans between
 * matching open and close tags. setupDivergenceReport compares each wing function's setups against
 * setup 1. travelAuditLines checks zero-ended travels on surface servos against computed servo
 * sums, and spoilerCarryFailures compares a template's spoiler servos with the built output.
 * parseTravelEntries keeps its mixer scan inside one servo block's span, so both the audit and the
 * spoiler check read only that servo's paths. No mutable state is shared; each call works only on
 * the text it is given.
 */
package com.bratevel.rjb6angle

object CoreExport {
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
    private val FLEX_DIFFERENTIAL_TAGS = listOf("FlexDifferentialHi", "FlexDifferentialCenter", "FlexDifferentialLo")
    private val FLEX_RATE_TAGS = listOf("FlexRateHi", "FlexRateCenter", "FlexRateLo")
}
