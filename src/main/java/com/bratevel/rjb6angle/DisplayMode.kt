/*
 * Three display modes: X only, Y only, or both.
 */
package com.bratevel.rjb6angle

enum class DisplayMode {
    X,
    Y,
    BOTH
}
