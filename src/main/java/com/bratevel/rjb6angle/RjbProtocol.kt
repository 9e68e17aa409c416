package com.bratevel.rjb6angle

import java.util.UUID

/** Nordic UART Service profile used by the sensor. */
val SERVICE_UUID: UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")
/**
 * TX carries notifications from the sensor; RX is the write direction.
 */
val TX_CHARACTERISTIC_UUID: UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E")
val RX_CHARACTERISTIC_UUID: UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E")

/**
 * Sensor devices are recognised by name: either "RJB6 XXXX.YYYY" (two groups of
 * four hex digits) or a name starting with the MRMPX prefix.
 */
val DEVICE_NAME_REGEX = Regex("^RJB6 [0-9A-Fa-f]{4}\\.[0-9A-Fa-f]{4}$")
const val MRMPX_NAME_PREFIX = "MRMPX"
/**
 * The hex groups accept either case; the MRMPX prefix is case-sensitive.
 */
fun isSensorDeviceName(name: String): Boolean = DEVICE_NAME_REGEX.matches(name) || name.startsWith(MRMPX_NAME_PREFIX)

/** Payload axis mapping: whether A maps to the X axis, and whether X is negated. */
const val A_MAPS_TO_X = false
const val NEGATE_X = true

private val PLACEHOLDER_UUID: UUID = UUID.fromString("00000000-0000-0000-0000-000000000000")

/**
 * Only the service and TX UUIDs are checked; RX does not affect this flag.
 */
val PROTOCOL_CONFIGURED: Boolean = SERVICE_UUID != PLACEHOLDER_UUID && TX_CHARACTERISTIC_UUID != PLACEHOLDER_UUID
