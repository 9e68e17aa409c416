/*
 * Names two power options: electric, or pure glider.
 */
package com.bratevel.rjb6angle

enum class TxPower { ELECTRIC, PURE_GLIDER }
