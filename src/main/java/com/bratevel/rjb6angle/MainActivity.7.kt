package com.bratevel.rjb6angle

import android.content.Intent
import android.content.SharedPreferences
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.security.MessageDigest
import java.util.Locale

class MainActivity : AppCompatActivity(), BleClient.Listener {

    private lateinit var prefs: SharedPreferences

    private fun showJetiExportBuildDialog(
        model: ModelThrows,
        calibrations: Map<ModelSurface, CockpitSxExport.SurfaceScale>,
        slot: MeasurementSlot?,
    ) {
        val template = JetiExport.templateFor(model)
        // Paddings are given in dp. At density 2.0, pad16 is 32 px and pad8 is 16 px.
        val dp = resources.displayMetrics.density
        val pad16 = (16 * dp).toInt()
        val pad8 = (8 * dp).toInt()
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad16, pad16 / 2, pad16, pad16 / 2)
        }
        column.addView(TextView(this).apply {
            textSize = 16f
            text = getString(R.string.export_jeti_radio_message)
        })
        column.addView(TextView(this).apply {
            textSize = 16f
            setPadding(0, pad8, 0, 0)
            text = getString(
                if (template == JetiExport.Template.AVAL) {
                    R.string.export_jeti_template_aval
                } else {
                    R.string.export_jeti_template_evoa
                },
            )
        })
        val fileNamePreview = TextView(this).apply {
            textSize = 16f
            setPadding(0, pad8, 0, pad8)
        }
        column.addView(fileNamePreview)
        column.addView(TextView(this).apply {
            textSize = 16f
            setPadding(0, pad8, 0, 0)
            text = getString(R.string.export_slot_question)
        })
        column.addView(TextView(this).apply {
            textSize = 14f
            text = getString(R.string.export_jeti_slot_note)
        })
        // A stored slot outside 1..9999 is clamped into range so the field always opens with a
        // value parsedSlot accepts; 36 is the default when nothing was saved.
        val defaultSlot = prefs.getInt("export_slot_jeti", 36).coerceIn(1..9999)
        val slotInput = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            // Locale.US keeps the digits ASCII whatever the device locale is, and %04d zero-pads
            // to four digits, so slot 36 shows as "0036".
            setText(String.format(Locale.US, "%04d", defaultSlot))
            hint = getString(R.string.export_slot_hint)
            textSize = 16f
        }
        column.addView(slotInput)
        column.addView(TextView(this).apply {
            textSize = 16f
            setPadding(0, pad8, 0, 0)
            text = getString(R.string.export_name_question)
        })
        column.addView(TextView(this).apply {
            textSize = 14f
            text = getString(R.string.export_jeti_name_note)
        })
        val nameInput = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            setText(model.name)
            hint = getString(R.string.export_name_hint)
            textSize = 16f
        }
        column.addView(nameInput)
        column.addView(TextView(this).apply {
            textSize = 14f
            setPadding(0, pad8, 0, 0)
            text = exportSummaryLines(calibrations, slot != null)
        })
        val exportSource = TextView(this).apply {
            textSize = 14f
            setPadding(0, pad8, 0, 0)
        }
        // The source note and its warnings appear only when exporting from a measurement slot.
        if (slot == null) {
            exportSource.visibility = android.view.View.GONE
        } else {
            val sourceLines = mutableListOf<String>()
            sourceLines += getString(R.string.export_from_slot, slot.name)
            val oneSided = MeasurementSlots.oneSidedSurfaces(slot)
            if (oneSided.isNotEmpty()) {
                sourceLines += getString(
                    R.string.export_warning_one_sided,
                    oneSided.joinToString(", ") { it.label },
                )
            }
            val unused = MeasurementSlots.unusedEntries(slot)
            if (unused.isNotEmpty()) {
                sourceLines += getString(
                    R.string.export_unused_slot,
                    unused.joinToString(", ") { it.label },
                )
            }
            exportSource.text = sourceLines.joinToString("\n")
        }
        column.addView(exportSource)
        val templateBytes = jetiTemplateBytes(template)
        // If the template loads, JetiExport decides which surfaces keep full throw. Otherwise the
        // four main surfaces without a calibration are listed.
        val skipped = templateBytes?.let {
            JetiExport.fullThrowSurfaces(it, calibrations)
        } ?: listOf(
            ModelSurface.AILERONS,
            ModelSurface.FLAPS,
            ModelSurface.ELEVATOR,
            ModelSurface.RUDDER,
        ).filter { !calibrations.containsKey(it) }
        // This name is only used to test whether the template would change. The fixed fallback
        // keeps that test running when the model name gives no valid file name.
        val currentFileName = JetiExport.exportFileName(defaultSlot, model.name) ?: "0000Xxxx.jsn"
        // true when building from the template would change nothing; null when unknown
        val unchanged = templateBytes
            ?.let { bytes -> runCatching { JetiExport.build(bytes, model.name, currentFileName, calibrations).changes.isEmpty() }.getOrNull() }
        val warning = TextView(this).apply {
            textSize = 14f
            setPadding(0, pad8, 0, 0)
            if (skipped.isNotEmpty()) {
                text = getString(
                    if (slot != null) {
                        R.string.export_warning_slot_factory
                    } else {
                        R.string.export_warning_full_throw
                    },
                    skipped.joinToString(", ") { it.label },
                )
            }
        }
        warning.visibility = if (skipped.isEmpty()) android.view.View.GONE else android.view.View.VISIBLE
        column.addView(warning)
        val noChange = TextView(this).apply {
            textSize = 14f
            setPadding(0, pad8, 0, 0)
            if (unchanged == true) {
                text = getString(
                    R.string.export_jeti_warning_no_change,
                    template.displayName,
                    if (CockpitSxExport.hasUsableScale(calibrations)) {
                        getString(R.string.export_warning_no_change_clamped)
                    } else {
                        getString(R.string.export_warning_no_change_no_scale)
                    },
                )
            }
        }
        noChange.visibility = if (unchanged == true) android.view.View.VISIBLE else android.view.View.GONE
        column.addView(noChange)

        fun refreshFileName() {
            val exportSlot = parsedSlot(slotInput)
            val exportName = parsedName(nameInput, slotInput)
            fileNamePreview.text = when {
                exportSlot != null && exportName != null ->
                    JetiExport.exportFileName(exportSlot, exportName)
                exportSlot == null -> getString(R.string.export_jeti_slot_invalid)
                else -> getString(R.string.export_jeti_name_invalid)
            }
        }

        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.export_build_title)
            .setView(column)
            .setPositiveButton(R.string.export_build) { _, _ ->
                val exportSlot = parsedSlot(slotInput) ?: return@setPositiveButton
                val exportName = parsedName(nameInput, slotInput) ?: return@setPositiveButton
                prefs.edit().putInt("export_slot_jeti", exportSlot).apply()
                doJetiExport(model, calibrations, template, exportSlot, exportName)
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
        // getButton returns the button only after show(), so this has to follow show(). The safe
        // call covers a null result.
        val build = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        fun updateState() {
            refreshFileName()
            // Only a confirmed no-change blocks the build. When the test could not run (null), the
            // button stays enabled and doJetiExport checks again.
            build?.isEnabled =
                parsedSlot(slotInput) != null &&
                    parsedName(nameInput, slotInput) != null &&
                    unchanged != true
        }
        slotInput.addTextChangedListener(afterTextChanged { updateState() })
        nameInput.addTextChangedListener(afterTextChanged { updateState() })
        // Runs once at open so the file name preview and the button state are correct before any
        // typing.
        updateState()
    }

    private fun doJetiExport(
        model: ModelThrows,
        calibrations: Map<ModelSurface, CockpitSxExport.SurfaceScale>,
        template: JetiExport.Template,
        slot: Int,
        modelName: String,
    ) {
        val templateBytes = jetiTemplateBytes(template)
        if (templateBytes == null) {
            Toast.makeText(this, R.string.export_toast_template_error, Toast.LENGTH_LONG).show()
            return
        }
        // Refuse a template whose checksum doesn't match the expected one
        val digest = MessageDigest.getInstance("SHA-256").digest(templateBytes)
        // Masking with 0xff stops a negative byte from sign-extending. 0x80 becomes "80", not
        // "ffffff80", so the string is 64 lowercase hex characters.
        val actual = digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        if (actual != JetiExport.sha256For(template)) {
            Toast.makeText(this, R.string.export_toast_template_error, Toast.LENGTH_LONG).show()
            return
        }
        val fileName = JetiExport.exportFileName(slot, modelName)
        if (fileName == null) {
            Toast.makeText(this, R.string.export_toast_save_failed, Toast.LENGTH_LONG).show()
            return
        }
        // Any failure while building is shown as a save failure and nothing is written.
        val result = try {
            JetiExport.build(templateBytes, modelName, fileName, calibrations)
        } catch (e: Exception) {
            Toast.makeText(this, R.string.export_toast_save_failed, Toast.LENGTH_LONG).show()
            return
        }
        // This is checked again with the real file name and slot. The dialog's test used the
        // default slot only.
        if (result.changes.isEmpty()) {
            Toast.makeText(this, R.string.export_toast_no_change, Toast.LENGTH_LONG).show()
            return
        }
        val uri = saveExportToDownloads(fileName, result.json, "application/json")
        if (uri == null) {
            Toast.makeText(this, R.string.export_toast_save_failed, Toast.LENGTH_LONG).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.export_done_title)
            .setMessage(
                getString(
                    R.string.export_done_message,
                    fileName,
                    getString(R.string.export_jeti_done_steps),
                ),
            )
            .setPositiveButton(R.string.export_share) { _, _ ->
                val share = Intent(Intent.ACTION_SEND).apply {
                    type = "application/json"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // The receiving app needs read access to the saved uri to open the file.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // A failure to start the chooser is ignored and the done dialog simply closes.
                runCatching {
                    startActivity(Intent.createChooser(share, getString(R.string.export_share)))
                }
            }
            .setNegativeButton(R.string.dialog_done, null)
            .show()
    }

    /**
     * Any read failure gives null, so the caller must handle a missing template.
     */
    private fun frskyTemplateBytes(): ByteArray? = try {
        resources.openRawResource(R.raw.frsky_template_viperjet).readBytes()
    } catch (e: Exception) {
        null
    }

    /**
     * Only afterTextChanged matters here, so every edit runs the action once the text has changed.
     */
    private fun afterTextChanged(action: () -> Unit): TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable?) = action()
    }

    companion object {
        private fun parsedSlot(input: EditText): Int? =
            input.text.toString().trim().toIntOrNull()?.takeIf { it in 1..9999 }

        private fun parsedName(nameInput: EditText, slotInput: EditText): String? =
            nameInput.text.toString().trim().takeIf {
                // The name is checked against the parsed slot, or against 36 when the slot is
                // invalid. This way a bad slot reports only the slot error and does not also mark
                // the name invalid.
                it.isNotEmpty() && JetiExport.exportFileName(parsedSlot(slotInput) ?: 36, it) != null
            }
    }
}
