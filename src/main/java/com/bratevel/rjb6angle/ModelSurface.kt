/*
 * Lists four control surfaces, each paired with its human-readable label.
 */
package com.bratevel.rjb6angle

enum class ModelSurface(val label: String) {
    AILERONS("Ailerons"), ELEVATOR("Elevator"), RUDDER("Rudder"), FLAPS("Flaps")
}
