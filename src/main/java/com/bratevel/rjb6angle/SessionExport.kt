/*
 * Builds a session export as hand-assembled, indented JSON text, and a timestamped file name for
 * it. buildJson writes the fields in a fixed order: format, version, app version, export time,
 * plane, an optional pre-serialised build record inserted verbatim, live sensors, optional
 * half/full reference snapshots, and saved slots. Every string value goes through quoted() for
 * JSON escaping, and every float goes through numOrNull for rounding to three decimals. The two
 * calibration predicates wrap CalibrationCapture's checks and produce the same kind of flags that
 * SensorRecord carries.
 */
package com.bratevel.rjb6angle

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Serialises a session to JSON — a record of a setup (plane, sensors, calibrations, reference
 * captures) for archive, workshop notes or sharing.
 *
 * A `format` / `version` block lets any reader detect the shape.
 */
object SessionExport {

    /**
     * Written unquoted as the top-level "version" number, while FORMAT is written as a quoted
     * string.
     */
    const val FORMAT_VERSION = 1
    const val FORMAT = "mr-mpx-magic-sensors-session"

    /**
     * Calibration completeness used in the JSON's `calibrationComplete` field — zero plus at least
     * ONE real deflection. Delegates to [CalibrationCapture.isRealThrow] so the threshold is
     * defined once.
     */
    fun isCalibrationComplete(
        zero: Float?, maxPlus: Float?, maxMinus: Float?,
        deflectionPlus: Float?, deflectionMinus: Float?
    ): Boolean =
        zero != null && (
            (deflectionPlus  != null && CalibrationCapture.isRealThrow(deflectionPlus))  ||
            (deflectionMinus != null && CalibrationCapture.isRealThrow(deflectionMinus))
        )

    /**
     * True when calibration was captured one-sided. Delegates to [CalibrationCapture.isOneSided]
     * so the threshold is defined once.
     */
    fun isCalibrationOneSided(
        zero: Float?, maxPlus: Float?, maxMinus: Float?
    ): Boolean = CalibrationCapture.isOneSided(zero, maxPlus, maxMinus)

    /** One sensor's build-record entry — full detail including live calibration and computed deflections. */
    data class SensorRecord(
        val label: String,
        val surface: ModelSurface?,
        val bluetoothAddress: String,
        val axisMode: String,
        val connected: Boolean,
        val zero: Float?,
        val maxPlus: Float?,
        val maxMinus: Float?,
        val deflectionPlus: Float?,
        val deflectionMinus: Float?,
        val calibrationComplete: Boolean,    // zero + at least one real deflection
        /** True when calibration was captured one-sided. */
        val calibrationOneSided: Boolean = false,
    )

    /**
     * One reading within a reference-capture snapshot — independent of the live [SensorRecord]
     * so the capture is readable on its own.
     */
    data class SnapshotRecord(
        val label: String,
        val surface: ModelSurface?,
        val bluetoothAddress: String,
        val raw: Float,
        val zero: Float?,
        val deflection: Float,
    )

    /** Assembles the full JSON object string. Deterministic; no I/O. */
    fun buildJson(
        appVersionName: String,
        appVersionCode: Long,
        exportedAtMillis: Long,
        planeId: String?,
        planeName: String?,
        sensors: List<SensorRecord>,
        slots: List<MeasurementSlot>,
        planeUserCreated: Boolean = false,
        // Both half and full snapshots are included when present.
        snapshotHalf: List<SnapshotRecord>? = null,
        snapshotHalfCapturedAtMillis: Long? = null,
        snapshotFull: List<SnapshotRecord>? = null,
        snapshotFullCapturedAtMillis: Long? = null,
        // Pre-serialised build-record JSON block, or null.
        buildRecordJson: String? = null
    ): String {
        // The text is built by plain appends, so every comma and newline is placed by hand. A new
        // top-level field must end with ",\n", except slots, which is last and ends with "\n"
        // only.
        val sb = StringBuilder()
        sb.append("{\n")
        sb.append("  \"format\": ").append(quoted(FORMAT)).append(",\n")
        sb.append("  \"version\": ").append(FORMAT_VERSION).append(",\n")
        sb.append("  \"appVersion\": {\"name\": ").append(quoted(appVersionName))
            .append(", \"code\": ").append(appVersionCode).append("},\n")
        // isoTimestamp formats in the device's default time zone with an XXX offset, such as
        // "+02:00", or "Z" when the offset is zero.
        sb.append("  \"exportedAt\": ").append(quoted(isoTimestamp(exportedAtMillis))).append(",\n")

        // The active plane.
        sb.append("  \"plane\": ")
        // The plane is written as null when either the id or the name is missing, even if the
        // other is present. userCreated is written only when true, so a reader must treat its
        // absence as false.
        if (planeId == null || planeName == null) {
            sb.append("null")
        } else {
            sb.append("{\"id\": ").append(quoted(planeId))
                .append(", \"name\": ").append(quoted(planeName))
            if (planeUserCreated) sb.append(", \"userCreated\": true")
            sb.append("}")
        }
        // If buildRecordJson is given, it is appended next without any checking or escaping, so it
        // must already be one complete JSON value.
        sb.append(",\n")

        // Build record — placed between plane and sensors.
        if (buildRecordJson != null) sb.append("  \"buildRecord\": ").append(buildRecordJson).append(",\n")

        // Live sensors.
        sb.append("  \"sensors\": [")
        // Each element except the first is preceded by a comma, and each starts on its own
        // indented line. Two sensors give "[\n    {...},\n    {...}\n  ]".
        sensors.forEachIndexed { i, s ->
            if (i > 0) sb.append(',')
            sb.append("\n    {\n")
            sb.append("      \"label\": ").append(quoted(s.label)).append(",\n")
            // The surface is written as the enum constant's name, so renaming a ModelSurface
            // constant changes the exported text.
            sb.append("      \"surface\": ").append(if (s.surface != null) quoted(s.surface.name) else "null").append(",\n")
            sb.append("      \"bluetoothAddress\": ").append(quoted(s.bluetoothAddress)).append(",\n")
            sb.append("      \"axisMode\": ").append(quoted(s.axisMode)).append(",\n")
            sb.append("      \"connected\": ").append(s.connected).append(",\n")
            // numOrNull rounds through Math.round(x * 1000) / 1000. For example, 12.34567 becomes
            // 12346 and then 12.346, and a null becomes the literal null.
            sb.append("      \"calibration\": {\"zero\": ").append(numOrNull(s.zero))
                .append(", \"maxPlus\": ").append(numOrNull(s.maxPlus))
                .append(", \"maxMinus\": ").append(numOrNull(s.maxMinus)).append("},\n")
            sb.append("      \"deflectionPlus\": ").append(numOrNull(s.deflectionPlus)).append(",\n")
            sb.append("      \"deflectionMinus\": ").append(numOrNull(s.deflectionMinus)).append(",\n")
            // calibrationComplete is written without a trailing comma, so the optional one-sided
            // field below adds its own leading ",\n".
            sb.append("      \"calibrationComplete\": ").append(s.calibrationComplete)
            // calibrationOneSided is emitted only when true, and is otherwise absent rather than
            // false.
            if (s.calibrationOneSided) sb.append(",\n      \"calibrationOneSided\": true")
            sb.append("\n    }")
        }
        // The closing newline and indent are added only when at least one sensor was written, so
        // an empty list comes out as "[]".
        if (sensors.isNotEmpty()) sb.append("\n  ")
        sb.append("],\n")

        // Reference-capture snapshots — both levels when present.
        val snapshots: List<Triple<String, List<SnapshotRecord>, Long?>> = buildList {
            // When both levels are present, half is written before full. A null list leaves that
            // level out, but an empty list still writes the level with an empty readings array.
            snapshotHalf?.let { add(Triple("half", it, snapshotHalfCapturedAtMillis)) }
            snapshotFull?.let { add(Triple("full", it, snapshotFullCapturedAtMillis)) }
        }
        // The whole "snapshots" key is left out when neither level was supplied, so readers must
        // allow it to be missing.
        if (snapshots.isNotEmpty()) {
            sb.append("  \"snapshots\": {")
            snapshots.forEachIndexed { idx, (posName, snapshotList, capturedAt) ->
                if (idx > 0) sb.append(',')
                // posName is always one of the two literals above, so it can be used as an object
                // key without passing through quoted(). The position is also repeated inside the
                // object.
                sb.append("\n    \"").append(posName).append("\": {\"position\": ").append(quoted(posName))
                // capturedAt is omitted when its time is null, even though the snapshot readings
                // are still written.
                if (capturedAt != null) sb.append(", \"capturedAt\": ").append(quoted(isoTimestamp(capturedAt)))
                sb.append(", \"readings\": [")
                // Readings are written one object per line using the same
                // comma-before-all-but-first pattern. raw and deflection are non-null, so
                // numOrNull always gives them a number.
                snapshotList.forEachIndexed { i, sr ->
                    if (i > 0) sb.append(',')
                    sb.append("\n      {\"label\": ").append(quoted(sr.label))
                        .append(", \"surface\": ").append(if (sr.surface != null) quoted(sr.surface.name) else "null")
                        .append(", \"bluetoothAddress\": ").append(quoted(sr.bluetoothAddress))
                        .append(", \"raw\": ").append(numOrNull(sr.raw))
                        .append(", \"zero\": ").append(numOrNull(sr.zero))
                        .append(", \"deflection\": ").append(numOrNull(sr.deflection))
                        .append("}")
                }
                if (snapshotList.isNotEmpty()) sb.append("\n    ")
                sb.append("]}")
            }
            sb.append("\n  },\n")
        }

        // Saved sets (slots).
        sb.append("  \"slots\": [")
        // Each slot is written from its own stored values, which are independent of the live
        // sensors above.
        slots.forEachIndexed { i, slot ->
            if (i > 0) sb.append(',')
            sb.append("\n    {\n")
            sb.append("      \"name\": ").append(quoted(slot.name)).append(",\n")
            // planeName appears only when the slot has one, so the fields written for a slot vary
            // between two shapes.
            if (slot.planeName != null) sb.append("      \"planeName\": ").append(quoted(slot.planeName)).append(",\n")
            sb.append("      \"createdAt\": ").append(quoted(isoTimestamp(slot.createdAt))).append(",\n")
            sb.append("      \"entries\": [")
            // Slot entries carry an axis and a sourceAddress instead of the sensors' axisMode and
            // bluetoothAddress, and they have no deflections.
            slot.entries.forEachIndexed { j, e ->
                if (j > 0) sb.append(',')
                sb.append("\n        {\"label\": ").append(quoted(e.label))
                    .append(", \"surface\": ").append(if (e.surface != null) quoted(e.surface.name) else "null")
                    .append(", \"zero\": ").append(numOrNull(e.zero))
                    .append(", \"maxPlus\": ").append(numOrNull(e.maxPlus))
                    .append(", \"maxMinus\": ").append(numOrNull(e.maxMinus))
                    .append(", \"axis\": ").append(quoted(e.axis))
                    .append(", \"sourceAddress\": ").append(quoted(e.sourceAddress))
                    .append("}")
            }
            // As with the sensors, an empty entries list comes out as "[]".
            if (slot.entries.isNotEmpty()) sb.append("\n      ")
            sb.append("]\n    }")
        }
        if (slots.isNotEmpty()) sb.append("\n  ")
        // Slots end without a comma because they are the last top-level field.
        sb.append("]\n")

        sb.append("}\n")
        return sb.toString()
    }

    /** `MrMPX-session-{plane}-{yyyyMMdd-HHmmss}.json` (plane segment omitted when blank/null). */
    fun fileName(planeName: String?, now: Long = System.currentTimeMillis()): String {
        // The stamp uses the default time zone, so the same instant gives different names on
        // devices set to different zones. Locale.US keeps the digits ASCII.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date(now))
        // If sanitiseName throws, runCatching turns the failure into null. An empty result is also
        // dropped, and in both cases the name falls back to the form without a plane segment.
        val safePlane = planeName
            ?.let { runCatching { CockpitSxExport.sanitiseName(it) }.getOrNull() }
            ?.takeIf { it.isNotEmpty() }
        return if (safePlane != null) "MrMPX-session-$safePlane-$stamp.json"
        else "MrMPX-session-$stamp.json"
    }

    // --- helpers ---------------------------------------------------------------

    fun isoTimestamp(epochMillis: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(Date(epochMillis))

    private fun quoted(s: String): String {
        val b = StringBuilder("\"")
        for (ch in s) {
            when (ch) {
                '\\' -> b.append("\\\\")
                '"'  -> b.append("\\\"")
                '\n' -> b.append("\\n")
                '\r' -> b.append("\\r")
                '\t' -> b.append("\\t")
                '\b' -> b.append("\\b")
                '\u000C' -> b.append("\\f")
                else -> if (ch.code < 0x20) b.append(String.format("\\u%04x", ch.code)) else b.append(ch)
            }
        }
        b.append('"')
        return b.toString()
    }

    /** A compact number for [Float]s, `null` for absent. Rounds to 3 decimal places. */
    private fun numOrNull(f: Float?): String =
        if (f == null) "null"
        else ((Math.round(f.toDouble() * 1000.0)) / 1000.0).toString()
}
