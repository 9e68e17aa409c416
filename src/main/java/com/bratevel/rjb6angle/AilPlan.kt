package com.bratevel.rjb6angle

/**
 * The plan for one servo block, built while the factory file is made
 * from the operator's own file.
 */
data class AilPlan(
    val servo: CoreExport.ServoBlock,
    val primaryCurve: Int,
    val crowCurve: Int?,
    val upSign: Int,
    val upInput: Double,
    val ruler: Double
)
