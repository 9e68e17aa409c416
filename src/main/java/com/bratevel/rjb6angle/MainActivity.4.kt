package com.bratevel.rjb6angle

import android.text.InputType
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.bratevel.rjb6angle.databinding.ItemSensorBinding
import java.util.Locale

class MainActivity : AppCompatActivity(), BleClient.Listener {

    /** Saved measurement profiles ("slots"). */
    private var savedSlots: MutableList<MeasurementSlot> = mutableListOf()

    /** Addresses of sensors the user deleted; hidden until restored. */
    private var ignoredAddresses = mutableSetOf<String>()

    /**
     * Per-sensor calibration state keyed by address. It can hold addresses that have no row in
     * `rowBindings`.
     */
    private val sensorUi = linkedMapOf<String, SensorUi>()
    /** Sensor rows keyed by address. */
    private val rowBindings = linkedMapOf<String, ItemSensorBinding>()

    /** Currently selected RC model id; null = nothing selected. */
    private var selectedModelId: String? = null

    /** Id of the loaded measurement slot, or null. */
    private var activeSlotId: String? = null

    private fun showDeletedSensors() {
        val d = resources.displayMetrics.density
        val ctx = this
        var dialog: AlertDialog? = null

        val list = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // Horizontal padding is 16 dp and vertical padding is half that. For example, at
            // density 2.0 that is 32 px by 16 px.
            val p = (16 * d).toInt(); setPadding(p, p / 2, p, p / 2)
        }

        // Sorting by lowercase label makes the order case-insensitive.
        val deleted = ignoredAddresses.sortedBy { deletedSensorLabel(it).lowercase(Locale.getDefault()) }
        if (deleted.isEmpty()) {
            list.addView(TextView(ctx).apply {
                textSize = 16f
                text = getString(R.string.deleted_sensors_empty)
            })
        } else {
            deleted.forEach { addr ->
                list.addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL
                    setPadding(0, (8 * d).toInt(), 0, 0)
                    addView(TextView(ctx).apply {
                        textSize = 16f
                        text = "${deletedSensorLabel(addr)}\n$addr"
                        layoutParams = LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    })
                    addView(Button(ctx).apply {
                        text = getString(R.string.deleted_sensors_restore)
                        textSize = 14f
                        setOnClickListener {
                            dialog?.dismiss()
                            restoreSensor(addr)
                            // Restoring closes this dialog and rebuilds it from the updated set.
                            // Once the last sensor is restored, no empty dialog is reopened.
                            if (ignoredAddresses.isNotEmpty()) showDeletedSensors()
                        }
                    })
                })
            }
        }

        // The Restore buttons already read `dialog` through their click lambdas, so it must be
        // assigned here before any click can happen. Until then their `dialog?.dismiss()` would
        // see null.
        dialog = AlertDialog.Builder(ctx)
            .setTitle(R.string.deleted_sensors_title)
            .setView(list)
            .setNegativeButton(R.string.dialog_done, null)
            .create()
        dialog.show()
    }

    private fun slotRow(
        slot: MeasurementSlot,
        d: Float,
        dialog: () -> AlertDialog?,
    ): LinearLayout {
        val count = slot.entries.size
        // "1 surface" versus "N surfaces", including "0 surfaces" for an empty slot.
        val surfaces = if (count == 1) "1 surface" else "$count surfaces"
        // Marks the row of the slot whose id equals activeSlotId.
        val loaded = if (slot.id == activeSlotId) " · loaded" else ""
        return LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, (8 * d).toInt(), 0, 0)
            addView(TextView(this@MainActivity).apply {
                textSize = 16f
                text = "${slot.name}\n$surfaces — ${MeasurementSlots.displayDate(slot.createdAt)}$loaded"
                layoutParams = LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            })
            addView(actionButton(this@MainActivity, R.string.slots_load) {
                dialog()?.dismiss()
                setActiveSlot(slot)
                Toast.makeText(this@MainActivity,
                    getString(R.string.slots_loaded_toast, slot.name), Toast.LENGTH_SHORT).show()
            })
            addView(actionButton(this@MainActivity, R.string.slots_rename) {
                dialog()?.dismiss()
                showRenameSlotDialog(slot) { showSlotManager() }
            })
            addView(actionButton(this@MainActivity, R.string.slots_delete) {
                dialog()?.dismiss()
                showDeleteSlotDialog(slot) { showSlotManager() }
            })
        }
    }

    private fun actionButton(activity: AppCompatActivity, titleResId: Int, onClick: () -> Unit): Button =
        Button(activity).apply {
            text = activity.getString(titleResId)
            textSize = 14f
            setOnClickListener { onClick() }
        }

    private fun showRenameSlotDialog(slot: MeasurementSlot, onDone: () -> Unit) {
        val ctx: AppCompatActivity = this@MainActivity
        val input = EditText(ctx).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            setText(slot.name)
            setSelection(text.length)
        }
        AlertDialog.Builder(ctx)
            .setTitle(R.string.slots_rename_title)
            .setView(dialogContainer(input))
            .setPositiveButton(R.string.dialog_done) { _, _ ->
                val name = input.text.toString().trim()
                if (name.isNotEmpty() && name != slot.name) {
                    val i = savedSlots.indexOfFirst { it.id == slot.id }
                    // Nothing is written if the slot is no longer in `savedSlots` (index -1).
                    if (i >= 0) {
                        savedSlots[i] = slot.copy(name = name)
                        saveSlots()
                        refreshSlotsButton()
                    }
                }
                // onDone runs on every exit path (Done, Cancel, back or outside tap), so the slot
                // manager always reopens. This holds even when the name is blank or unchanged.
                onDone()
            }
            .setNegativeButton(R.string.dialog_cancel) { _, _ -> onDone() }
            .setOnCancelListener { onDone() }
            .show()
    }

    private fun showDeleteSlotDialog(slot: MeasurementSlot, onDone: () -> Unit) {
        val ctx: AppCompatActivity = this@MainActivity
        AlertDialog.Builder(ctx)
            .setTitle(R.string.slots_delete_title)
            .setMessage(getString(R.string.slots_delete_message, slot.name))
            .setPositiveButton(R.string.slots_delete) { _, _ ->
                savedSlots.removeAll { it.id == slot.id }
                // The loaded slot is cleared before saving, so activeSlotId never points at a
                // removed slot.
                if (activeSlotId == slot.id) setActiveSlot(null)
                saveSlots()
                Toast.makeText(ctx, R.string.slots_deleted_toast, Toast.LENGTH_SHORT).show()
                onDone()
            }
            .setNegativeButton(R.string.dialog_cancel) { _, _ -> onDone() }
            .setOnCancelListener { onDone() }
            .show()
    }

    /** Pick which saved measurement feeds the export. */
    private fun showSlotPickerForExport(model: ModelThrows) {
        if (savedSlots.isEmpty()) {
            Toast.makeText(this, R.string.export_toast_no_calibration, Toast.LENGTH_SHORT).show()
            return
        }
        val items = savedSlots.map { s ->
            val count = s.entries.size
            val surfaces = if (count == 1) "1 surface" else "$count surfaces"
            "${s.name} — $surfaces — ${MeasurementSlots.displayDate(s.createdAt)}"
        }.toTypedArray()

        AlertDialog.Builder(this)
            .setTitle(R.string.slots_title)
            .setItems(items) { _, idx ->
                val slot = savedSlots[idx]
                val calibrations = MeasurementSlots.scalesForPlane(slot, model)
                // A slot with no surfaces for this plane and a slot whose matching scales are all
                // unusable get different messages.
                when {
                    calibrations.isEmpty() ->
                        Toast.makeText(this, R.string.slots_source_no_match, Toast.LENGTH_LONG).show()
                    !CockpitSxExport.hasUsableScale(calibrations) ->
                        Toast.makeText(this, R.string.slots_source_no_usable, Toast.LENGTH_LONG).show()
                    else -> {
                        // The chosen slot becomes the loaded one before export, so later exports
                        // offer it as a source.
                        setActiveSlot(slot)
                        showExportRadioPicker(model, calibrations, slot)
                    }
                }
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    /** Both live and a slot match: ask which measurement feeds this export. The plane
     *  was already resolved by the caller; both sets are usable. */
    private fun showExportSourceDialog(
        model: ModelThrows,
        live: Map<ModelSurface, CockpitSxExport.SurfaceScale>,
        slot: MeasurementSlot,
        slotCalibs: Map<ModelSurface, CockpitSxExport.SurfaceScale>,
    ) {
        val items = arrayOf<CharSequence>(
            getString(R.string.slots_source_live),
            getString(R.string.slots_source_slot, slot.name),
            getString(R.string.slots_source_other),
        )
        AlertDialog.Builder(this)
            .setTitle(R.string.slots_source_title)
            .setItems(items) { _, which ->
                when (which) {
                    0 -> {
                        // Live sensors: every listed sensor must be fully calibrated first.
                        if (rowBindings.isNotEmpty() && !allSeenSensorsCalibrated()) {
                            Toast.makeText(this, getString(
                                R.string.export_toast_calibrate_remaining,
                                calibratedSeenCount(), rowBindings.size,
                            ), Toast.LENGTH_SHORT).show()
                            return@setItems
                        }
                        showExportRadioPicker(model, live, null)
                    }
                    1 -> showExportRadioPicker(model, slotCalibs, slot)
                    else -> showSlotPickerForExport(model)
                }
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    /** Export entry point: resolve the plane and the calibration source, then pick the radio. */
    private fun askToBuildExport() {
        val model = ModelTable.byId(selectedModelId)
        if (model == null) {
            // Without a selected plane, the user is only sent to pick one when some live or slot
            // calibration exists to export.
            if (exportCalibrations().isNotEmpty() || activeSlot() != null) {
                if (needsSurfacesCheck()) askAllSurfacesSensored { showModelDropdown() }
                else showModelDropdown()
            } else {
                Toast.makeText(this, R.string.export_toast_no_plane, Toast.LENGTH_SHORT).show()
            }
            return
        }
        // Two sources: live sensor calibrations and the active slot; when both are
        // usable the user chooses.
        val live = exportCalibrations()
        val slot = activeSlot()
        val slotCalibs = if (slot != null) MeasurementSlots.scalesForPlane(slot, model) else null
        val liveUsable = CockpitSxExport.hasUsableScale(live)
        val slotUsable = slotCalibs != null && CockpitSxExport.hasUsableScale(slotCalibs)

        when {
            // Order matters. Both usable means the user chooses. One usable means it is used
            // directly. Nothing measured at all means a saved slot is offered. Measured but
            // unusable means the nothing-to-write dialog.
            liveUsable && slot != null && slotUsable ->
                showExportSourceDialog(model, live, slot, slotCalibs!!)
            liveUsable -> {
                // Every listed sensor must be fully calibrated first.
                if (rowBindings.isNotEmpty() && !allSeenSensorsCalibrated()) {
                    Toast.makeText(this, getString(
                        R.string.export_toast_calibrate_remaining,
                        calibratedSeenCount(), rowBindings.size,
                    ), Toast.LENGTH_SHORT).show()
                    return
                }
                showExportRadioPicker(model, live, null)
            }
            slot != null && slotUsable -> showExportRadioPicker(model, slotCalibs!!, slot)
            live.isEmpty() && slotCalibs.isNullOrEmpty() ->
                if (savedSlots.isNotEmpty()) {
                    showSlotPickerForExport(model)
                } else {
                    Toast.makeText(this, R.string.export_toast_no_calibration, Toast.LENGTH_SHORT).show()
                }
            else -> showNothingToWriteDialog()
        }
    }

    /** Shown when a source has measured calibrations but none of them is usable for export. */
    private fun showNothingToWriteDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.export_nothing_title)
            .setMessage(R.string.export_nothing_message)
            .setPositiveButton(R.string.dialog_done, null)
            .show()
    }

    private fun isCalibrationComplete(ui: SensorUi): Boolean =
        ui.calMaxPlus != null && ui.calMaxMinus != null && ui.calZero != null

    /** How many of the sensors currently shown in the list have fully captured calibration. */
    private fun calibratedSeenCount(): Int =
        rowBindings.keys.count { addr -> sensorUi[addr]?.let(::isCalibrationComplete) == true }

    /** True when every sensor currently in the list has all three calibration readings. */
    private fun allSeenSensorsCalibrated(): Boolean =
        rowBindings.isNotEmpty() && calibratedSeenCount() == rowBindings.size

    /** Asks which radio the export is for. Preselects the last-used radio; choosing one
     *  saves it as the new default and proceeds. */
    private fun showExportRadioPicker(
        model: ModelThrows,
        calibrations: Map<ModelSurface, CockpitSxExport.SurfaceScale>,
        slot: MeasurementSlot? = null,
    ) {
        val radios = ExportRadio.values()
        val labels = radios.map { getString(it.pickerResId) }.toTypedArray()
        // -1 makes setSingleChoiceItems preselect nothing. The saved ordinal maps to a label only
        // because labels follow `ExportRadio.values()` order.
        val savedIdx = loadExportRadio()?.ordinal ?: -1
        AlertDialog.Builder(this)
            .setTitle(R.string.export_radio_picker_title)
            .setSingleChoiceItems(labels, savedIdx) { di, which ->
                val radio = radios[which]
                // The tapped radio is stored as the new default even if the following dialog is
                // cancelled.
                saveExportRadio(radio)
                di.dismiss()
                when (radio) {
                    ExportRadio.COCKPIT_SX -> showExportBuildDialog(model, calibrations, slot)
                    ExportRadio.CORE, ExportRadio.ATOM ->
                        showCoreExportBuildDialog(model, calibrations, slot, radio)
                    // Spektrum gets only an explanatory dialog. No calibrations or slot are
                    // passed.
                    ExportRadio.SPEKTRUM -> showExportNotReadyDialog(
                        R.string.export_whattodo_spektrum_title,
                        R.string.export_whattodo_spektrum_message)
                    ExportRadio.JETI -> showJetiExportBuildDialog(model, calibrations, slot)
                    ExportRadio.FRSKY -> showFrSkyExportBuildDialog(model, calibrations, slot)
                }
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    /** Shows a title and a message with a single Done button. */
    private fun showExportNotReadyDialog(titleResId: Int, messageResId: Int) {
        AlertDialog.Builder(this)
            .setTitle(titleResId)
            .setMessage(messageResId)
            .setPositiveButton(R.string.dialog_done, null)
            .show()
    }

}
