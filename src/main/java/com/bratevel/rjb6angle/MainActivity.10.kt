package com.bratevel.rjb6angle

import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.text.InputType
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.bratevel.rjb6angle.databinding.ActivityMainBinding
import com.bratevel.rjb6angle.databinding.ItemSensorBinding
import java.util.Locale

class MainActivity : AppCompatActivity(), BleClient.Listener {

    companion object

    private lateinit var binding: ActivityMainBinding
    private lateinit var prefs: SharedPreferences

    private var selectedModelId: String? = null

    /** Visible row views, keyed by sensor address. */
    private val rowBindings = mutableMapOf<String, ItemSensorBinding>()

    private var calDialogUi: SensorUi? = null
    private var calDialogLive: TextView? = null
    private var calDialogLiveLabel: TextView? = null
    private var calDialogValues: TextView? = null
    private var calDialogPlane: TextView? = null
    private var calDialogHint: TextView? = null
    private var calDialogPlus: Button? = null
    private var calDialogMinus: Button? = null
    private var calDialogZero: Button? = null
    private var calDialogStore: Button? = null
    private var calDialogButtonDefaultTint: ColorStateList? = null
    private var calDialogButtonDefaultTextColors: ColorStateList? = null
    private var calDialogHintDefaultColor = Color.GRAY

    private var calStagePlus: Float? = null
    private var calStageMinus: Float? = null
    private var calStageZero: Float? = null

    private var peakDiff: Float? = null
    private var peakPairKey: String? = null

    /** Last live (current) differential shown, kept separately from the session peak. */
    private var lastLiveDiff: Float? = null

    // Opens the link in a viewer app; failures (e.g. no app to handle it) are ignored.
    private fun openUrl(url: String?) {
        if (url == null) return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        runCatching { startActivity(intent) }
    }

    /**
     * Computes the real-time + session-peak differential between the first two
     * CONNECTED sensors, and shows it. The peak resets whenever that pair of
     * sensors changes.
     */
    private fun refreshDifferential() {
        // Only CONNECTED visible sensors count, and the order of visibleSensorUis decides which of
        // them is a and which is b.
        val connected = visibleSensorUis().filter { it.state == BleClient.SensorState.CONNECTED }
        // With fewer than two sensors connected, the text is hidden and the peak is forgotten, so
        // the next pair starts a fresh peak.
        if (connected.size < 2) {
            binding.differentialText.visibility = View.GONE
            peakDiff = null
            peakPairKey = null
            lastLiveDiff = null
            return
        }
        val a = connected[0]
        val b = connected[1]
        // The key joins both addresses in order, so swapping the two sensors also counts as a new
        // pair and resets the peak.
        val pairKey = "${a.address}|${b.address}"
        if (pairKey != peakPairKey) {
            peakPairKey = pairKey
            peakDiff = null
        }
        val aVal = primaryDisplayedValue(a)
        val bVal = primaryDisplayedValue(b)
        // This is b minus a. For example, a = 2.0 and b = -3.5 give -5.5, shown as "-5.5°". It is
        // null when either sensor has no reading yet.
        lastLiveDiff = if (aVal != null && bVal != null) bVal - aVal else null
        val live = lastLiveDiff
        if (live != null) {
            val mag = kotlin.math.abs(live)
            // The peak keeps the largest magnitude seen, so -5.5 after +3.0 sets it to 5.5. It
            // never falls until the pair changes or fewer than two sensors remain.
            if (peakDiff == null || mag > peakDiff!!) peakDiff = mag
        }
        val liveText = if (live == null) getString(R.string.no_value) else String.format(Locale.US, "%+.1f°", live)
        val peakText = if (peakDiff == null) getString(R.string.no_value) else String.format(Locale.US, "%.1f°", peakDiff)
        binding.differentialText.text = getString(
            R.string.differential_text,
            b.label, a.label,
            liveText, peakText
        )
        binding.differentialText.visibility = View.VISIBLE
    }

    /**
     * BOTH uses X as its primary axis, so the differential compares X readings in that mode.
     */
    private fun primaryDisplayedValue(ui: SensorUi): Float? = when (ui.mode) {
        DisplayMode.X, DisplayMode.BOTH -> ui.lastRawX
        DisplayMode.Y -> ui.lastRawY
    }

    private fun displayValue(raw: Float?): String =
        raw?.let { formatDegrees(it) } ?: getString(R.string.no_value)

    // Opens a rename dialog (pre-filled with the current label) and persists the result.
    private fun showRenameDialog(ui: SensorUi) {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            setText(ui.label)
            hint = getString(R.string.rename_hint)
            setSelection(text.length)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.rename_title)
            .setView(input)
            .setPositiveButton(R.string.dialog_ok) { _, _ ->
                val newLabel = input.text.toString().trim()
                // A blank or whitespace-only entry keeps the old label.
                if (newLabel.isNotEmpty()) {
                    ui.label = newLabel
                    saveLabel(ui)
                    // The label is saved even when the row is not visible; only a visible row is
                    // redrawn.
                    rowBindings[ui.address]?.let { refreshRow(it, ui) }
                }
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    // Restores the per-sensor X/Y/Both mode saved for this address (default X).
    private fun loadMode(address: String): DisplayMode =
        when (prefs.getString("axis_$address", null)) {
            "Y" -> DisplayMode.Y
            "BOTH" -> DisplayMode.BOTH
            else -> DisplayMode.X
        }

    // Saves the current per-sensor X/Y/Both mode so it survives restarts.
    private fun saveMode(ui: SensorUi) {
        // The enum name is stored, which loadMode matches as "Y" or "BOTH". A missing or unknown
        // value reads back as X.
        prefs.edit().putString("axis_${ui.address}", ui.mode.name).apply()
    }

    // Restores the custom label typed for this address, if any.
    private fun loadLabel(address: String): String? =
        prefs.getString("label_$address", null)

    // Saves the current label for this address.
    private fun saveLabel(ui: SensorUi) {
        prefs.edit().putString("label_${ui.address}", ui.label).apply()
    }

    // ---- Calibration ----
    private fun primaryRawValue(ui: SensorUi): Float? = when (ui.mode) {
        DisplayMode.X, DisplayMode.BOTH -> ui.lastRawX
        DisplayMode.Y -> ui.lastRawY
    }

    private fun primaryAxisName(ui: SensorUi): String = when (ui.mode) {
        DisplayMode.Y -> "Y"
        DisplayMode.X, DisplayMode.BOTH -> "X"
    }

    /**
     * With no zero point, the raw reading is the deflection. For example, raw 12.5 with zero 2.5
     * gives 10.0.
     */
    private fun calDeflection(raw: Float, zero: Float?): Float =
        if (zero != null) raw - zero else raw

    // Resolves a theme colour attribute, following a colour resource reference if there is one.
    private fun themeColor(attr: Int): Int {
        val value = TypedValue()
        theme.resolveAttribute(attr, value, true)
        // An attribute that points at a resource is resolved through that colour state list's
        // default colour. Otherwise data holds the colour directly.
        return if (value.resourceId != 0) {
            ContextCompat.getColorStateList(this, value.resourceId)?.defaultColor ?: value.data
        } else {
            value.data
        }
    }

    private fun loadCalibration(ui: SensorUi) {
        // The contains checks keep missing points null instead of reading the default 0f, which
        // would look like a captured 0°.
        if (prefs.contains("cal_maxplus_${ui.address}")) ui.calMaxPlus = prefs.getFloat("cal_maxplus_${ui.address}", 0f)
        if (prefs.contains("cal_maxminus_${ui.address}")) ui.calMaxMinus = prefs.getFloat("cal_maxminus_${ui.address}", 0f)
        if (prefs.contains("cal_zero_${ui.address}")) ui.calZero = prefs.getFloat("cal_zero_${ui.address}", 0f)
    }

    private fun saveCalibration(ui: SensorUi) {
        prefs.edit().apply {
            // A cleared (null) point removes its key, so an old value is not reloaded on the next
            // start.
            ui.calMaxPlus?.let { putFloat("cal_maxplus_${ui.address}", it) } ?: remove("cal_maxplus_${ui.address}")
            ui.calMaxMinus?.let { putFloat("cal_maxminus_${ui.address}", it) } ?: remove("cal_maxminus_${ui.address}")
            ui.calZero?.let { putFloat("cal_zero_${ui.address}", it) } ?: remove("cal_zero_${ui.address}")
            apply()
        }
    }

    // Calibration summary for the sensor card: full summary when all three
    // points are stored; a concise calibrating line while some are missing;
    // null (hidden) when nothing is stored.
    private fun calibrationSummaryText(ui: SensorUi): String? {
        if (ui.calMaxPlus == null && ui.calMaxMinus == null && ui.calZero == null) return null
        if (ui.calMaxPlus != null && ui.calMaxMinus != null && ui.calZero != null) {
            // Zero is shown as 0° because both max values are shown relative to the stored zero.
            return "Stored — Zero 0°, Max + ${calibrationSummaryTextShown(ui, ui.calMaxPlus)}, Max − ${calibrationSummaryTextShown(ui, ui.calMaxMinus)}"
        }
        // Partially captured: show what is stored so far.
        val zero = ui.calZero?.let { formatDegrees(it) } ?: "—"
        return "Cal ${calibrationSummaryTextShown(ui, ui.calMaxPlus)} / ${calibrationSummaryTextShown(ui, ui.calMaxMinus)}, zero $zero"
    }

    private fun calibrationSummaryTextShown(ui: SensorUi, v: Float?): String {
        if (v == null) return "—"
        return formatDegrees(calDeflection(v, ui.calZero))
    }

    // Factory scale multipliers for the stored calibration of this sensor's
    // surface; all null when no model is selected or the label names no surface.
    private fun calibrationScale(ui: SensorUi): Triple<Float?, Float?, String?> =
        calibrationScaleFor(ui, ui.calZero, ui.calMaxPlus, ui.calMaxMinus)

    private fun calibrationScaleFor(
        ui: SensorUi, zero: Float?, maxPlus: Float?, maxMinus: Float?
    ): Triple<Float?, Float?, String?> {
        // With no selected model, or no surface named by the label, all three results are null and
        // no multipliers are shown.
        val model = ModelTable.byId(selectedModelId) ?: return Triple(null, null, null)
        val surface = surfaceForLabel(ui.label) ?: return Triple(null, null, null)
        // Magnitudes are passed, so Max − arrives positive. For example, zero 1.0 and Max − -14.0
        // give 15.0.
        return model.factoryScales(
            surface,
            maxPlus?.let { kotlin.math.abs(calDeflection(it, zero)) },
            maxMinus?.let { kotlin.math.abs(calDeflection(it, zero)) }
        )
    }

    // Calibration dialog panel: the staged zero, Max + and Max − points with
    // their factory multipliers, the factory description, and a warning when
    // only one direction deflects.
    private fun calibrationPanelText(
        ui: SensorUi, zero: Float?, maxPlus: Float?, maxMinus: Float?
    ): String {
        val (rangePlus, rangeMinus, factoryLine) = calibrationScaleFor(ui, zero, maxPlus, maxMinus)
        fun line(name: String, v: Float?, range: Float?): String {
            val base = v?.let { "$name saved: ${formatDegrees(calDeflection(it, zero))}" } ?: "$name saved: —"
            val tag = range?.let { "  ×${String.format(Locale.US, "%.2f", it)}" } ?: ""
            return base + tag
        }
        val short = buildString {
            // Only whether a zero is staged is shown, as 0°, since the other lines are measured
            // from it.
            append("Zero / Center saved: ${zero?.let { "0°" } ?: "—"}")
            append("\n").append(line("Max +", maxPlus, rangePlus))
            append("\n").append(line("Max −", maxMinus, rangeMinus))
            if (factoryLine != null) append("\nFactory: $factoryLine")
            if (oneSidedDeflection(zero, maxPlus, maxMinus)) {
                append("\nOne direction reads 0° — check the sensor")
            }
        }
        return short
    }

    // True when the calibrated readings deflect on one direction-side only
    // (one side at least 10° off zero while the other stays within 1°).
    private fun oneSidedDeflection(zero: Float?, maxPlus: Float?, maxMinus: Float?): Boolean {
        // Both max points are needed before one side can be compared with the other.
        if (maxPlus == null || maxMinus == null) return false
        // For example, zero 1.0, Max + 15.0 and Max − 1.5 give 14.0 and 0.5, which counts as
        // one-sided.
        val plus = kotlin.math.abs(calDeflection(maxPlus, zero))
        val minus = kotlin.math.abs(calDeflection(maxMinus, zero))
        // Deflection on one side noticeably beyond noise (~1deg floor) while the
        // other side barely moves off zero.
        return (plus <= 1f && minus >= 10f) || (minus <= 1f && plus >= 10f)
    }

    private fun updateCalibrationDialog(ui: SensorUi) {
        // This does nothing while no calibration dialog is open.
        val live = calDialogLive ?: return
        // This is an identity check, so updates from any sensor other than the one being
        // calibrated are ignored.
        if (calDialogUi !== ui) return
        calDialogLiveLabel?.text = "Live (${primaryAxisName(ui)} axis)"
        live.text = primaryRawValue(ui)?.let {
            // The live value is measured from the zero staged in this dialog, not the stored
            // calZero, so it reads near 0° right after zero is captured.
            val z = calStageZero
            formatDegrees(calDeflection(it, z))
        } ?: getString(R.string.no_value)
        calDialogValues?.text = calibrationPanelText(ui, calStageZero, calStagePlus, calStageMinus)
        calDialogPlane?.text = selectedPlaneLine()
        val allCaptured = calStageZero != null && calStagePlus != null && calStageMinus != null
        // Storing is possible only once zero, Max + and Max − are all staged.
        calDialogStore?.isEnabled = allCaptured
        refreshCalibrationColors(ui)
    }

    // Green with white text once this point has been captured in the dialog,
    // default tint and text colours otherwise.
    private fun refreshCalibrationTint(button: Button?, captured: Boolean) {
        val b = button ?: return
        if (captured) {
            b.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#2E7D32")) // green
            b.setTextColor(Color.WHITE)
        } else {
            // This restores the tint and text colours held in calDialogButtonDefaultTint and
            // calDialogButtonDefaultTextColors.
            b.backgroundTintList = calDialogButtonDefaultTint
            b.setTextColor(calDialogButtonDefaultTextColors)
        }
    }

    private fun refreshCalibrationColors(ui: SensorUi) {
        refreshCalibrationTint(calDialogPlus, calStagePlus != null)
        refreshCalibrationTint(calDialogMinus, calStageMinus != null)
        refreshCalibrationTint(calDialogZero, calStageZero != null)
        // Once all three points are captured this session, the hint text turns
        // green so it reads as "ready to save"; reverts to normal hint color otherwise.
        calDialogHint?.setTextColor(
            if (calStagePlus != null && calStageMinus != null && calStageZero != null)
                Color.parseColor("#2E7D32") else calDialogHintDefaultColor
        )
    }

}
