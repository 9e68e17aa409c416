/*
 * Declares two immutable result holders grouped under one object. Each pairs generated XML bytes
 * with lists and maps reporting what was changed, predicted or noted. Every field except the
 * required ones defaults to empty or null.
 */
package com.bratevel.rjb6angle

object CoreExport {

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

}
