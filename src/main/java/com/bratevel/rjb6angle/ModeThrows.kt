/*
 * Holds one named mode's optional throws per surface, plus a reconstructed flag.
 */
package com.bratevel.rjb6angle

data class ModeThrows(
    val mode: String,
    val elevator: Throw? = null,
    val rudder: Throw? = null,
    val ailerons: Throw? = null,
    val flaps: Throw? = null,
    val reconstructed: Boolean = false,
)
