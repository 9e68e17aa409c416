package com.bratevel.rjb6angle

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.bratevel.rjb6angle.databinding.ActivityMainBinding
import com.bratevel.rjb6angle.databinding.ItemSensorBinding
import java.util.Locale

/**
 * Listener callbacks from BleClient land here and update the per-sensor rows and the open
 * calibration dialog.
 */
class MainActivity : AppCompatActivity(), BleClient.Listener {

    companion object {
        /**
         * Kept in the companion so acceptance survives activity recreation such as rotation, but
         * resets when the process is restarted.
         */
        private var betaDisclaimerAccepted = false
    }

    private lateinit var binding: ActivityMainBinding
    private lateinit var bleClient: BleClient

    /**
     * Keyed by sensor address; LinkedHashMap keeps rows in the order sensors were first added.
     */
    private val rowBindings = LinkedHashMap<String, ItemSensorBinding>()

    private var calDialog: AlertDialog? = null
    private var calDialogUi: SensorUi? = null
    private var calDialogLive: TextView? = null
    private var calDialogValues: TextView? = null
    private var calDialogPlane: TextView? = null
    private var calDialogHint: TextView? = null
    private var calDialogPlus: android.widget.Button? = null
    private var calDialogMinus: android.widget.Button? = null
    private var calDialogZero: android.widget.Button? = null
    private var calDialogStore: android.widget.Button? = null
    private var calDialogLiveLabel: TextView? = null
    private var calDialogButtonDefaultTint: ColorStateList? = null
    private var calDialogButtonDefaultTextColors: ColorStateList? = null

    /**
     * Staged calibration values: captures land here and reach the SensorUi only when Store is
     * pressed with all three set.
     */
    private var calStagePlus: Float? = null
    private var calStageMinus: Float? = null
    private var calStageZero: Float? = null
    private var calDialogHintDefaultColor: Int = Color.GRAY
    private var slotOfferShown = false

    private val enableBluetoothLauncher: ActivityResultLauncher<Intent>
    private val permissionLauncher: ActivityResultLauncher<Array<String>>

    private fun requiredPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12 and later grant BLE access through these runtime permissions; older
            // releases need fine location to scan.
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            )
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    private fun hasPermissions(): Boolean =
        requiredPermissions().all {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }

    private fun requestPermissionsIfNeeded() {
        if (hasPermissions()) {
            maybeStartBle()
        } else {
            binding.statusText.text = getString(R.string.status_requesting_permission)
            permissionLauncher.launch(requiredPermissions())
        }
    }

    private fun maybeStartBle() {
        // Each guard returns quietly, so this can be called again after any prerequisite changes
        // without side effects.
        if (!betaDisclaimerAccepted) return
        if (!hasPermissions()) return

        val adapter = getBluetoothAdapter()
        if (adapter == null) {
            binding.statusText.text = getString(R.string.status_no_bluetooth)
            return
        }
        if (!adapter.isEnabled) {
            // Returns without starting; bleClient.start() is reached only on a later call once the
            // adapter reports enabled.
            enableBluetoothLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            return
        }
        bleClient.start()
    }

    /**
     * Locale.US forces a dot decimal separator, e.g. 2.0 gives "+2.0°" and -12.345 gives "-12.3°".
     */
    private fun formatDegrees(value: Float): String =
        String.format(Locale.US, "%+.1f\u00b0", value)

    // region UI helpers

    private fun defaultLabel(index: Int, suffix: String) = "Mr MPX sensor $suffix"

    /**
     * Raw readings stay null until the first sample; calibration fields stay null until stored or
     * after Clear.
     */
    private class SensorUi(
        val address: String,
        val suffix: String,
        var label: String,
        var mode: DisplayMode = DisplayMode.X,
        var state: BleClient.SensorState = BleClient.SensorState.CONNECTING,
        var lastRawX: Float? = null,
        var lastRawY: Float? = null,
        var calMaxPlus: Float? = null,
        var calMaxMinus: Float? = null,
        var calZero: Float? = null
    )

    private enum class ExportRadio(val pickerResId: Int) {
        COCKPIT_SX(R.string.export_radio_option_cockpit),
        CORE(R.string.export_radio_option_core),
        ATOM(R.string.export_radio_option_atom),
        SPEKTRUM(R.string.export_radio_option_spektrum),
        JETI(R.string.export_radio_option_jeti),
        FRSKY(R.string.export_radio_option_frsky)
    }

    private sealed class PickerRow {
        data class Header(val text: String) : PickerRow()
        data class Model(val model: ModelThrows, val label: String) : PickerRow()
        object NoModel : PickerRow()
    }

    private inner class ModelPickerAdapter(
        var rows: List<PickerRow>
    ) : BaseAdapter() {

        override fun getCount(): Int = rows.size

        override fun getItem(position: Int): Any = rows[position]

        override fun getItemId(position: Int): Long = position.toLong()

        /**
         * Headers are shown but cannot be selected.
         */
        override fun isEnabled(position: Int): Boolean =
            rows[position] !is PickerRow.Header

        /**
         * Must be false, otherwise the list never consults isEnabled and headers become clickable.
         */
        override fun areAllItemsEnabled(): Boolean = false

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled views are reused, so every branch below sets the typeface again to undo a
            // previous header's bold.
            val view = convertView as? TextView ?: TextView(this@MainActivity).apply {
                // 16 dp converted to pixels, e.g. 32 px at density 2.0.
                val pad = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics
                ).toInt()
                val padV = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 12f, resources.displayMetrics
                ).toInt()
                setPadding(pad, padV, pad, padV)
                textSize = 16f
            }
            when (val row = rows[position]) {
                is PickerRow.Header -> {
                    view.text = row.text
                    view.setTypeface(null, Typeface.BOLD)
                    view.setTextColor(ContextCompat.getColor(this@MainActivity, android.R.color.darker_gray))
                }
                is PickerRow.Model -> {
                    view.text = row.label
                    view.setTypeface(null, Typeface.NORMAL)
                }
                PickerRow.NoModel -> {
                    view.text = "No model"
                    view.setTypeface(null, Typeface.NORMAL)
                }
            }
            return view
        }
    }

    // endregion

    // region Calibration dialog

    private fun showCalibrationDialog(ui: SensorUi) {
        val pad = (16 * resources.displayMetrics.density).toInt()
        val primary = themeColor(android.R.attr.textColorPrimary)
        val secondary = themeColor(android.R.attr.textColorSecondary)

        // Remembered so the hint can be restored after being recoloured for a warning.
        calDialogHintDefaultColor = secondary
        // Staging starts from the stored values, so Store works without recapturing points that
        // are already set.
        calStageZero = ui.calZero
        calStagePlus = ui.calMaxPlus
        calStageMinus = ui.calMaxMinus

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, pad / 2)
        }

        val planeText = TextView(this).apply {
            textSize = 16f
            setTextColor(primary)
            setPadding(0, 0, 0, (4 * resources.displayMetrics.density).toInt())
        }
        calDialogPlane = planeText

        val liveLabel = TextView(this).apply {
            textSize = 14f
            setTextColor(secondary)
        }
        calDialogLiveLabel = liveLabel

        val live = TextView(this).apply {
            textSize = 30f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(primary)
        }
        calDialogLive = live

        val liveColumn = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(liveLabel)
            addView(live)
        }

        val values = TextView(this).apply {
            textSize = 18f
            setTextColor(primary)
            setPadding((12 * resources.displayMetrics.density).toInt(), 0, 0, 0)
        }
        calDialogValues = values

        val statsRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, (4 * resources.displayMetrics.density).toInt(), 0,
                (8 * resources.displayMetrics.density).toInt())
            addView(liveColumn, LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
            ))
            // Zero-width children share the row by weight: about 38% for the live column, 62% for
            // the values.
            addView(values, LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.6f
            ))
        }

        val hint = TextView(this).apply {
            textSize = 14f
            setTextColor(secondary)
            text = getString(R.string.calibrate_hint)
            setPadding(0, 0, 0, (8 * resources.displayMetrics.density).toInt())
        }
        calDialogHint = hint

        fun captureButton(textRes: Int, capture: () -> Unit): android.widget.Button {
            return android.widget.Button(this).apply {
                text = getString(textRes)
                textSize = 16f
                setOnClickListener {
                    capture()
                    updateCalibrationDialog(ui)
                }
            }
        }

        val plus = captureButton(R.string.calibrate_capture_max_plus) {
            // A null reading leaves the previous staged value; the dialog is refreshed either way.
            primaryRawValue(ui)?.let { calStagePlus = it }
        }
        val minus = captureButton(R.string.calibrate_capture_max_minus) {
            primaryRawValue(ui)?.let { calStageMinus = it }
        }
        val zero = captureButton(R.string.calibrate_capture_zero) {
            primaryRawValue(ui)?.let { calStageZero = it }
        }
        calDialogPlus = plus
        calDialogMinus = minus
        calDialogZero = zero
        // Captured before any highlighting so the buttons can be returned to their original look.
        calDialogButtonDefaultTint = zero.backgroundTintList
        calDialogButtonDefaultTextColors = zero.textColors

        val reset = android.widget.Button(this).apply {
            text = getString(R.string.calibrate_clear)
            textSize = 16f
            setOnClickListener {
                // Unlike the capture buttons, Clear persists immediately and re-enables the
                // slot-save offer.
                calStagePlus = null
                calStageMinus = null
                calStageZero = null
                ui.calMaxPlus = null
                ui.calMaxMinus = null
                ui.calZero = null
                saveCalibration(ui)
                slotOfferShown = false
                rowBindings[ui.address]?.let { refreshRow(it, ui) }
                updateCalibrationDialog(ui)
            }
        }

        val store = android.widget.Button(this).apply {
            text = getString(R.string.calibrate_store)
            textSize = 16f
            setOnClickListener {
                val plus = calStagePlus
                val minus = calStageMinus
                val zero = calStageZero
                // With any point missing the click does nothing and the dialog stays open.
                if (plus != null && minus != null && zero != null) {
                    ui.calZero = zero
                    ui.calMaxPlus = plus
                    ui.calMaxMinus = minus
                    saveCalibration(ui)
                    rowBindings[ui.address]?.let { refreshRow(it, ui) }
                    Toast.makeText(this@MainActivity, R.string.calibrate_stored, Toast.LENGTH_SHORT).show()
                    // Dismissing runs the listener that clears the staged values, which were
                    // already copied into ui above.
                    calDialog?.dismiss()
                    maybeOfferSlotSave(ui)
                }
            }
        }
        calDialogStore = store

        layout.addView(planeText)
        layout.addView(statsRow)
        layout.addView(hint)
        layout.addView(zero)
        layout.addView(plus)
        layout.addView(minus)
        layout.addView(reset)
        layout.addView(store)

        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.calibrate_title, ui.label))
            .setView(layout)
            .create()

        dialog.setOnDismissListener {
            // Only clear the state if no newer dialog has taken over.
            if (calDialogUi === ui) {
                calDialogUi = null
                calDialog = null
                calDialogLive = null
                calDialogValues = null
                calDialogPlane = null
                calDialogHint = null
                calDialogPlus = null
                calDialogMinus = null
                calDialogZero = null
                calDialogButtonDefaultTint = null
                calDialogButtonDefaultTextColors = null
                calDialogStore = null
                calDialogLiveLabel = null
                calStageZero = null
                calStagePlus = null
                calStageMinus = null
            }
        }

        // Set before show so a dismiss from an earlier dialog fails the identity check and leaves
        // this dialog's state alone.
        calDialogUi = ui
        calDialog = dialog
        updateCalibrationDialog(ui)
        dialog.show()
    }

}
// endregion
