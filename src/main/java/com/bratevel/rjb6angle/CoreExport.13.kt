/*
 * Builds a guided capture checklist from a model file's servo blocks and turns its uncovered rows
 * into export notes. captureList decodes the bytes, walks the servo blocks, maps each one to a
 * surface and, for ailerons and flaps, a side, and keeps one row per key. It then decides coverage
 * from measured throws through mapCovers or from calibrated labels through labelCovers.
 * captureGapLines calls captureList again with the same inputs and turns each uncovered row into a
 * message, so the two always agree. The data classes at the end describe what a build reports.
 */
package com.bratevel.rjb6angle

/**
 * CoreExport has no fields, so every result depends only on the arguments passed in.
 */
class CoreExport {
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
        if (spoilerServoBlocks(text).isNotEmpty()) {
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
}
