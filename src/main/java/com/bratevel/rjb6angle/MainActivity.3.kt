package com.bratevel.rjb6angle

import android.content.SharedPreferences
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.bratevel.rjb6angle.databinding.ActivityMainBinding
import java.util.Locale

class MainActivity : AppCompatActivity(), BleClient.Listener {

    private lateinit var binding: ActivityMainBinding
    private lateinit var prefs: SharedPreferences
    private lateinit var bleClient: BleClient

    private var selectedModelId: String? = null

    /** Current calibration dialog, if one is open. */
    private var calDialog: AlertDialog? = null

    /** The sensor the open dialog is showing (identity, not label). */
    private var calDialogUi: SensorUi? = null

    /** Addresses of sensors the user deleted; they are ignored by the BLE client. */
    private var ignoredAddresses: MutableSet<String> = linkedSetOf()

    /**
     * An unknown or renamed enum name makes valueOf throw. runCatching turns that into null
     * instead of a crash.
     */
    private fun loadExportRadio(): ExportRadio? =
        prefs.getString(PREF_EXPORT_RADIO, null)?.let { runCatching { ExportRadio.valueOf(it) }.getOrNull() }

    private fun saveExportRadio(r: ExportRadio) {
        prefs.edit().putString(PREF_EXPORT_RADIO, r.name).apply()
    }

    /**
     * Per-surface scales for export. Only surfaces whose sensor has all three
     * calibration values (max+, max− and zero) are included; when several
     * sensors map to the same surface, the first one wins.
     */
    private fun exportCalibrations(): Map<ModelSurface, CockpitSxExport.SurfaceScale> {
        val out = LinkedHashMap<ModelSurface, CockpitSxExport.SurfaceScale>()
        for (ui in visibleSensorUis()) {
            // All three values are required here, unlike slot snapshots, which accept one-sided
            // calibrations.
            if (ui.calMaxPlus == null || ui.calMaxMinus == null || ui.calZero == null) continue
            val surface = surfaceForLabel(ui.label) ?: continue
            if (surface in out) continue
            // The third component of the scale is not needed for export and is discarded.
            val (msPos, msNeg, _) = calibrationScale(ui)
            out[surface] = CockpitSxExport.SurfaceScale(msPos, msNeg)
        }
        return out
    }

    private fun fmtScale(v: Float?): String =
        if (v == null) "—" else "%.2f".format(Locale.US, v)

    /**
     * User-facing per-surface export summary. Surfaces without a scale use the
     * slot line when [fromSlot] is true, otherwise the full-throw line.
     */
    private fun exportSummaryLines(
        calibrations: Map<ModelSurface, CockpitSxExport.SurfaceScale>,
        fromSlot: Boolean = false,
    ): String {
        val surfaces = listOf(ModelSurface.AILERONS, ModelSurface.FLAPS,
            ModelSurface.ELEVATOR, ModelSurface.RUDDER)
        return surfaces.joinToString("\n") { surface ->
            val s = calibrations[surface]
            when {
                // A surface with no scale falls back to the slot or full-throw line, depending on
                // fromSlot.
                s == null -> getString(
                    if (fromSlot) R.string.export_line_slot_factory
                    else R.string.export_line_full_throw,
                    surface.label)
                // The scale exists but has no values on either side.
                s.scalePlus == null && s.scaleMinus == null ->
                    getString(R.string.export_line_no_factory, surface.label)
                else -> getString(R.string.export_line_scaled, surface.label,
                    fmtScale(s.scalePlus), fmtScale(s.scaleMinus))
            }
        }
    }

    // ----- measurement slots -----

    /** All saved slots (persisted). */

    private var savedSlots: MutableList<MeasurementSlot> = mutableListOf()

    /** Id of the loaded slot, or null when no slot is loaded. */

    private var activeSlotId: String? = null

    private fun loadSlots(): List<MeasurementSlot> =
        prefs.getString(PREF_MEASUREMENT_SLOTS, null)?.let { MeasurementSlots.fromJson(it) }
            ?: emptyList()

    private fun saveSlots() {
        prefs.edit().putString(PREF_MEASUREMENT_SLOTS, MeasurementSlots.toJson(savedSlots)).apply()
    }

    /** The loaded slot, or null when nothing is loaded. */

    private fun activeSlot(): MeasurementSlot? {
        val id = activeSlotId ?: return null
        // An id with no matching saved slot, for example one left in prefs after its slot was
        // removed, resolves to null.
        return savedSlots.firstOrNull { it.id == id }
    }

    private fun setActiveSlot(slot: MeasurementSlot?) {
        activeSlotId = slot?.id
        // The inner apply is Kotlin's scope function that fills in the editor; the outer apply()
        // commits it asynchronously. Dropping the outer call would discard the change.
        prefs.edit().apply {
            if (slot == null) remove(PREF_ACTIVE_SLOT_ID) else putString(PREF_ACTIVE_SLOT_ID, slot.id)
        }.apply()
        refreshSlotsButton()
    }

    /** Reflect the loaded slot on the button so the active set is visible. */
    private fun refreshSlotsButton() {
        val active = activeSlot()
        binding.slotsButton.text = if (active != null)
            getString(R.string.slots_button_loaded, active.name)
        else
            getString(R.string.slots_button)
    }

    /**
     * Snapshot of the visible sensors that have at least one calibrated side
     * (partial one-sided cals are included), one entry per surface.
     */
    private fun collectCurrentMeasurements(): List<SlotEntry> {
        val entries = mutableListOf<SlotEntry>()
        val seenSurface = mutableSetOf<ModelSurface>()
        for (ui in visibleSensorUis()) {
            // A sensor with only a zero point and neither max side is skipped.
            if (ui.calMaxPlus == null && ui.calMaxMinus == null) continue
            val surface = surfaceForLabel(ui.label)
            // Only mapped surfaces are deduplicated. Every sensor whose label maps to no surface
            // is kept, each with a null surface.
            if (surface != null && surface in seenSurface) continue  // dupes: keep the first
            if (surface != null) seenSurface += surface
            entries += SlotEntry(
                label = ui.label,
                surface = surface,
                maxPlus = ui.calMaxPlus,
                maxMinus = ui.calMaxMinus,
                zero = ui.calZero,
                mode = ui.mode.name,
                address = ui.address,
            )
        }
        return entries
    }

    private fun dialogContainer(vararg views: View): LinearLayout {
        // This converts 16dp to pixels, e.g. 16 × 2.75 density = 44 px horizontal and 22 px
        // vertical padding.
        val pad = (16 * resources.displayMetrics.density).toInt()
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, pad / 2)
            views.forEach { addView(it) }
        }
    }

    /**
     * Name-and-save confirmation. Lists the measured surfaces and warns (never
     * blocks) about one-sided cals, then calls [onDone] once the dialog resolves
     * either way — save, skip, or cancel. With nothing measured, [onDone] is
     * called right away.
     */
    private fun showSaveSlotDialog(onDone: () -> Unit) {
        val entries = collectCurrentMeasurements()
        if (entries.isEmpty()) { onDone(); return }

        val defaultName = MeasurementSlots.defaultName(ModelTable.byId(selectedModelId)?.name)
        val nameField = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            setText(defaultName)
            setSelection(text.length)
        }

        // Measured surfaces, in fixed display order.
        val savedSurfaces = entries.mapNotNull { it.surface }.distinct()
            .sortedBy { listOf(ModelSurface.AILERONS, ModelSurface.FLAPS,
                ModelSurface.ELEVATOR, ModelSurface.RUDDER).indexOf(it) }
        val summary = buildString {
            append(getString(R.string.slots_save_message))
            if (savedSurfaces.isNotEmpty()) {
                append("\n\n")
                append(getString(R.string.slots_save_surfaces,
                    savedSurfaces.joinToString(", ") { it.label }))
            }
            val oneSided = MeasurementSlots.oneSidedSurfaces(entries)
            if (oneSided.isNotEmpty()) {
                append("\n\n")
                append(getString(R.string.slots_save_one_sided,
                    oneSided.joinToString(", ") { it.label }))
            }
        }

        AlertDialog.Builder(this)
            .setTitle(R.string.slots_save_title)
            .setView(dialogContainer(
                TextView(this).apply { textSize = 16f; text = summary },
                nameField,
            ))
            .setPositiveButton(R.string.slots_save) { _, _ ->
                val name = nameField.text.toString().trim().ifEmpty { defaultName }
                // These entries were captured when the dialog opened. Measurements changed while
                // it is open are not included.
                savedSlots.add(MeasurementSlot(
                    id = MeasurementSlots.newId(),
                    name = name,
                    timestamp = System.currentTimeMillis(),
                    entries = entries,
                ))
                saveSlots()
                Toast.makeText(this, getString(R.string.slots_saved_toast, name),
                    Toast.LENGTH_SHORT).show()
                onDone()
            }
            .setNegativeButton(R.string.slots_not_now) { _, _ -> onDone() }
            .setOnCancelListener { onDone() }
            .show()
    }

    /**
     * Slot manager: loaded-slot header, save-current, unload, the saved list,
     * and access to deleted sensors. Reopens itself after saving.
     */
    private fun showSlotManager() {
        val density = resources.displayMetrics.density
        val pad = (16 * density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, pad / 2)
        }
        // Click handlers capture this before it is assigned. It is set at create() and shown only
        // afterwards, so any click sees a non-null dialog.
        var managerDialog: AlertDialog? = null

        val active = activeSlot()
        root.addView(TextView(this).apply {
            textSize = 16f
            text = if (active != null) getString(R.string.slots_loaded_line, active.name)
            else getString(R.string.slots_no_loaded)
        })

        // This is evaluated once while the dialog is built. The button's enabled state does not
        // update while the dialog stays open.
        val canSave = collectCurrentMeasurements().isNotEmpty()
        root.addView(Button(this).apply {
            text = getString(R.string.slots_save_current)
            textSize = 16f
            isEnabled = canSave
            setOnClickListener {
                managerDialog?.dismiss()
                // onDone runs on save, skip and cancel alike, so the manager always reopens and
                // rebuilds with the updated slot list.
                showSaveSlotDialog { showSlotManager() }
            }
        })
        if (!canSave) {
            root.addView(TextView(this).apply {
                textSize = 14f
                text = getString(R.string.slots_no_measurements)
            })
        }

        // Explicitly leave the loaded slot.
        if (active != null) {
            root.addView(Button(this).apply {
                text = getString(R.string.slots_unload)
                textSize = 16f
                // The dialog is dismissed before unloading, so the header showing the loaded slot
                // is never left stale.
                setOnClickListener { managerDialog?.dismiss(); setActiveSlot(null) }
            })
        }

        if (savedSlots.isEmpty()) {
            root.addView(TextView(this).apply {
                textSize = 16f
                setPadding(0, (8 * density).toInt(), 0, 0)
                text = getString(R.string.slots_empty)
            })
        } else {
            // The row gets a lambda rather than the dialog itself because managerDialog is still
            // null at this point. The row reads it when it is clicked.
            for (slot in savedSlots) root.addView(slotRow(slot, density) { managerDialog })
        }

        // Restore sensors you previously deleted.
        if (ignoredAddresses.isNotEmpty()) {
            root.addView(Button(this).apply {
                text = getString(R.string.deleted_sensors_button)
                textSize = 16f
                setOnClickListener { managerDialog?.dismiss(); showDeletedSensors() }
            })
        }

        managerDialog = AlertDialog.Builder(this)
            .setTitle(R.string.slots_title)
            .setView(root)
            .setNegativeButton(R.string.dialog_done, null)
            .create()
        managerDialog.show()
    }

    // ----- deleted sensors -----

    private fun loadIgnoredAddresses(): MutableSet<String> =
        prefs.getStringSet(PREF_IGNORED_ADDRESSES, emptySet())?.toMutableSet()
            ?: linkedSetOf()

    private fun persistIgnoredAddresses() {
        // This stores a fresh copy rather than the live mutable set, which keeps changing after
        // this call.
        prefs.edit().putStringSet(PREF_IGNORED_ADDRESSES, ignoredAddresses.toSet()).apply()
    }

    /** Label remembered at deletion, else the stored label, else the address itself. */
    private fun deletedSensorLabel(address: String): String =
        prefs.getString(PREF_IGNORED_LABEL_PREFIX + address, null)
            ?: loadLabel(address)
            ?: address

    private fun deleteSensor(ui: SensorUi) {
        // Deleting a sensor that is already ignored is a no-op, so the remembered label is not
        // overwritten and the toast is not repeated.
        if (ignoredAddresses.contains(ui.address)) return
        ignoredAddresses.add(ui.address)
        prefs.edit().putString(PREF_IGNORED_LABEL_PREFIX + ui.address, ui.label).apply()
        persistIgnoredAddresses()
        // This compares by identity, so only a dialog open for this exact SensorUi object is
        // closed, even if another sensor has the same label.
        if (calDialogUi === ui) calDialog?.dismiss()
        bleClient.ignoreAddress(ui.address)
        Toast.makeText(this, R.string.sensor_deleted_toast, Toast.LENGTH_SHORT).show()
    }

    private fun restoreSensor(address: String) {
        // Restoring an address that is not ignored is a no-op.
        if (!ignoredAddresses.contains(address)) return
        ignoredAddresses.remove(address)
        prefs.edit().remove(PREF_IGNORED_LABEL_PREFIX + address).apply()
        persistIgnoredAddresses()
        bleClient.unignoreAddress(address)
        Toast.makeText(this, R.string.deleted_sensors_restored_toast, Toast.LENGTH_SHORT).show()
    }

    companion object {
        private const val PREF_EXPORT_RADIO = "export_radio"
        /**
         * Existing saved slots are read from this key, so renaming it leaves them unreachable.
         */
        private const val PREF_MEASUREMENT_SLOTS = "measurement_slots_v1"
        private const val PREF_ACTIVE_SLOT_ID = "active_slot_id"
        private const val PREF_IGNORED_ADDRESSES = "ignored_addresses"
        /**
         * The full key is this prefix plus the sensor address. It holds the label remembered at
         * deletion and is removed on restore.
         */
        private const val PREF_IGNORED_LABEL_PREFIX = "ignored_label_"
    }
}
