/*
 * Three tail options, each carrying the label shown to users.
 */
package com.bratevel.rjb6angle

/** Which tail the user actually flies, with its display label. */
enum class TailVariant(val label: String) {
    STANDARD("Standard tail"),
    V("V-tail"),
    M("M-tail"),
}
