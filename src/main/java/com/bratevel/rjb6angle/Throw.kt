/*
 * Pairs up and down throws in millimetres, each defaulting to null.
 */
package com.bratevel.rjb6angle

data class Throw(val upMm: Float? = null, val downMm: Float? = null)
