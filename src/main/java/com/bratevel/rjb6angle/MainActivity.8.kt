package com.bratevel.rjb6angle

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest

class MainActivity : AppCompatActivity(), BleClient.Listener {

    companion object

    private var selectedModelId: String? = null

    private var surfacesConfirmed = false

    private var slotOfferShown = false

    private var calDialog: AlertDialog? = null

    private fun showFrSkyExportBuildDialog(
        model: ModelThrows,
        calibrations: Map<ModelSurface, CockpitSxExport.SurfaceScale>,
        slot: MeasurementSlot?,
    ) {
        // This converts 16 dp to pixels. For example, at density 2.0 it is 32 px at the sides and
        // 16 px at the top and bottom.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, pad / 2)
        }
        val intro = TextView(this).apply {
            textSize = 16f
            text = getString(R.string.export_frsky_radio_message)
        }
        val templateLabel = TextView(this).apply {
            textSize = 16f
            setPadding(0, (8 * resources.displayMetrics.density).toInt(), 0, 0)
            text = getString(R.string.export_frsky_template)
        }
        val fileNameInfo = TextView(this).apply {
            textSize = 16f
            setPadding(0, (8 * resources.displayMetrics.density).toInt(),
                       0, (8 * resources.displayMetrics.density).toInt())
        }
        val nameQuestion = TextView(this).apply {
            textSize = 16f
            setPadding(0, (8 * resources.displayMetrics.density).toInt(), 0, 0)
            text = getString(R.string.export_name_question)
        }
        val nameNote = TextView(this).apply {
            textSize = 14f
            text = getString(R.string.export_frsky_name_note)
        }
        val nameInput = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            setText(model.name)
            hint = getString(R.string.export_name_hint)
            textSize = 16f
        }
        val summary = TextView(this).apply {
            textSize = 14f
            setPadding(0, (8 * resources.displayMetrics.density).toInt(), 0, 0)
            text = exportSummaryLines(calibrations, fromSlot = slot != null)
        }
        val slotInfo = TextView(this).apply {
            textSize = 14f
            setPadding(0, (8 * resources.displayMetrics.density).toInt(), 0, 0)
        }
        // Without a slot, the slot details view is hidden entirely.
        if (slot == null) {
            slotInfo.visibility = View.GONE
        } else {
            val lines = mutableListOf(getString(R.string.export_from_slot, slot.name))
            val oneSided = MeasurementSlots.oneSidedSurfaces(slot)
            if (oneSided.isNotEmpty()) {
                lines += getString(
                    R.string.export_warning_one_sided,
                    oneSided.joinToString(", ") { it.label },
                )
            }
            val missing = MeasurementSlots.unusedEntries(slot)
            if (missing.isNotEmpty()) {
                lines += getString(
                    R.string.export_unused_slot,
                    missing.joinToString(", ") { it.label },
                )
            }
            slotInfo.text = lines.joinToString("\n")
        }

        val template = frskyTemplateBytes()
        // Without a template, every one of the four surfaces that has no calibration is treated as
        // risky.
        val risky = template?.let { FrSkyExport.fullThrowSurfaces(it, calibrations) }
            ?: listOf(
                ModelSurface.AILERONS,
                ModelSurface.FLAPS,
                ModelSurface.ELEVATOR,
                ModelSurface.RUDDER,
            ).filter { it !in calibrations }
        // This is null when there is no template or the trial build throws. Only a definite true
        // counts as "no change".
        val noChange = template?.let {
            runCatching {
                FrSkyExport.build(it, model.name, calibrations).changes.isEmpty()
            }.getOrNull()
        }
        val warning = TextView(this).apply {
            textSize = 14f
            setPadding(0, (8 * resources.displayMetrics.density).toInt(), 0, 0)
        }
        if (risky.isNotEmpty()) {
            warning.text = getString(
                if (slot != null) R.string.export_warning_slot_factory
                else R.string.export_warning_full_throw,
                risky.joinToString(", ") { it.label },
            )
        }
        warning.visibility = if (risky.isEmpty()) View.GONE else View.VISIBLE
        val noChangeWarning = TextView(this).apply {
            textSize = 14f
            setPadding(0, (8 * resources.displayMetrics.density).toInt(), 0, 0)
        }
        // The second argument depends on whether any usable scale exists, which picks between the
        // clamped and no-scale explanations.
        if (noChange == true) {
            noChangeWarning.text = getString(
                R.string.export_frsky_warning_no_change,
                "ViperJet",
                if (CockpitSxExport.hasUsableScale(calibrations)) {
                    getString(R.string.export_warning_no_change_clamped)
                } else {
                    getString(R.string.export_warning_no_change_no_scale)
                },
            )
        }
        noChangeWarning.visibility = if (noChange == true) View.VISIBLE else View.GONE

        // Trimmed model name, or null when it gives no valid export file name.
        fun parsedName(): String? {
            val name = nameInput.text.toString().trim()
            return if (FrSkyExport.exportFileName(name) != null) name else null
        }
        // The dialog's positive button exists only after show(), so this one-element holder lets
        // refreshFileName reach it once it has been assigned further down.
        val buildButton = arrayOfNulls<Button>(1)
        fun refreshFileName() {
            val name = parsedName()
            val fileName = name?.let { FrSkyExport.exportFileName(it) }
            fileNameInfo.text = fileName ?: getString(R.string.export_frsky_name_invalid)
            // Build stays disabled while the name gives no file name, or while the template is
            // known to produce no changes. A null noChange (missing template or failed build)
            // leaves the button enabled.
            buildButton[0]?.isEnabled = name != null && noChange != true
        }
        nameInput.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                refreshFileName()
            }
        })

        container.addView(intro)
        container.addView(templateLabel)
        container.addView(fileNameInfo)
        container.addView(nameQuestion)
        container.addView(nameNote)
        container.addView(nameInput)
        container.addView(summary)
        container.addView(slotInfo)
        container.addView(warning)
        container.addView(noChangeWarning)
        // At this point the button holder is still empty, so this call only fills in the file name
        // text.
        refreshFileName()
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.export_build_title)
            .setView(container)
            .setPositiveButton(R.string.export_build) { _, _ ->
                val modelName = parsedName() ?: return@setPositiveButton
                doFrSkyExport(model, calibrations, modelName)
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
        // getButton returns null until the dialog is shown, so the button is fetched here and
        // refreshFileName runs again to apply the enabled state.
        buildButton[0] = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        refreshFileName()
    }

    /** Builds the FrSky model file from the bundled template and saves it to Downloads. */
    private fun doFrSkyExport(
        model: ModelThrows,
        calibrations: Map<ModelSurface, CockpitSxExport.SurfaceScale>,
        modelName: String,
    ) {
        // Only patch the known template, identified by its SHA-256.
        val template = frskyTemplateBytes()
        // Lowercase hex with two digits per byte. The mask keeps a negative byte such as -1 as
        // "ff" rather than a sign-extended "ffffffff".
        val templateSha = template?.let {
            MessageDigest.getInstance("SHA-256").digest(it)
                .joinToString("") { b -> "%02x".format(b.toInt() and 0xFF) }
        }
        // A missing template and a template whose hash differs from the expected digest are both
        // rejected before anything is patched.
        if (template == null ||
            templateSha != "fa23337bf72e40754d4543743a85fc05509b7208ea431fb387bc953fdede0fd0"
        ) {
            Toast.makeText(this, R.string.export_toast_template_error, Toast.LENGTH_LONG).show()
            return
        }
        // Any exception from building is reported to the user as a save failure.
        val built = try {
            FrSkyExport.build(template, modelName, calibrations)
        } catch (_: Exception) {
            Toast.makeText(this, R.string.export_toast_save_failed, Toast.LENGTH_LONG).show()
            return
        }
        // A build with no changes is never written to Downloads.
        if (built.changes.isEmpty()) {
            Toast.makeText(this, R.string.export_toast_no_change, Toast.LENGTH_LONG).show()
            return
        }
        val fileName = FrSkyExport.exportFileName(modelName)
        if (fileName == null) {
            Toast.makeText(this, R.string.export_toast_save_failed, Toast.LENGTH_LONG).show()
            return
        }
        val uri = saveExportToDownloads(fileName, built.bytes, "application/octet-stream")
        if (uri == null) {
            Toast.makeText(this, R.string.export_toast_save_failed, Toast.LENGTH_LONG).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.export_done_title)
            .setMessage(getString(
                R.string.export_done_message,
                fileName,
                getString(R.string.export_frsky_done_steps),
            ))
            .setPositiveButton(R.string.export_share) { _, _ ->
                val share = Intent(Intent.ACTION_SEND).apply {
                    type = "application/octet-stream"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // The receiving app needs this grant to read the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // If starting the chooser throws, the exception is swallowed so the share attempt
                // cannot crash the activity.
                runCatching {
                    startActivity(Intent.createChooser(share, getString(R.string.export_share)))
                }
            }
            .setNegativeButton(R.string.dialog_done, null)
            .show()
    }

    /** Copy [bytes] into public Downloads under [fileName]. Returns its URI, or null on failure. */
    private fun saveExportToDownloads(
        fileName: String,
        bytes: ByteArray,
        mimeType: String = "text/xml",
    ): Uri? {
        return try {
            // From Android 10 (Q), the file goes through MediaStore into the Downloads collection.
            // Older versions write straight into the public Downloads directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                }
                val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: return null
                // A null output stream is treated as a failure, and the method returns null.
                contentResolver.openOutputStream(uri)?.use { it.write(bytes) } ?: return null
                uri
            } else {
                @Suppress("DEPRECATION")
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                if (!dir.exists()) dir.mkdirs()
                val outFile = File(dir, fileName)
                FileOutputStream(outFile).use { it.write(bytes) }
                Uri.fromFile(outFile)
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun selectedPlaneLine(): String {
        val plane = ModelTable.byId(selectedModelId)
        return if (plane == null) getString(R.string.calibrate_plane_none)
        else getString(R.string.selected_plane_format, plane.name)
    }

    /**
     * The check is asked only when sensors are visible, no model is selected, and the user has not
     * already confirmed.
     */
    private fun needsSurfacesCheck(): Boolean =
        visibleSensorUis().isNotEmpty() && !surfacesConfirmed && selectedModelId == null

    private fun askAllSurfacesSensored(onYes: () -> Unit) {
        val listing = visibleSensorUis().joinToString("\n") { ui ->
            val mapped = surfaceForLabel(ui.label)?.label ?: "surface?"
            val status = if (isCalibrationComplete(ui)) "calibrated"
            else "not calibrated yet"
            "• ${ui.label} ($mapped) — $status"
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.surfaces_check_title)
            .setMessage(getString(R.string.surfaces_check_message, listing))
            .setPositiveButton(R.string.surfaces_check_yes) { _, _ ->
                surfacesConfirmed = true
                onYes()
            }
            .setNegativeButton(R.string.surfaces_check_no, null)
            .show()
    }

    private fun askForPlaneWithSurfacesCheck() {
        if (needsSurfacesCheck()) askAllSurfacesSensored { showModelDropdown() }
        else showModelDropdown()
    }

    private fun pickerLabel(plane: ModelThrows, searching: Boolean): String {
        // The current selection is marked with a check. The brand is appended only in search
        // results.
        val mark = if (plane.id == selectedModelId) "✓ " else ""
        return if (searching) "$mark${plane.name} — ${plane.brand}" else "$mark${plane.name}"
    }

    private fun maybeOfferSlotSave(ui: SensorUi) {
        // All three calibration points (plus, minus and zero) must be set before a slot save is
        // offered.
        if (!(ui.calMaxPlus != null && ui.calMaxMinus != null && ui.calZero != null)) return
        if (!allSeenSensorsCalibrated()) return
        // The offer appears at most once per activity instance. The flag is set before the dialog
        // opens, so later calibrations do not offer it again.
        if (slotOfferShown) return
        slotOfferShown = true
        // The calibration dialog is closed so the slot dialog does not open on top of it.
        calDialog?.dismiss()
        showSaveSlotDialog(onDone = { })
    }
}
