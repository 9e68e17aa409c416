package com.bratevel.rjb6angle

import android.content.Intent
import android.content.SharedPreferences
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.Button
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

    /**
     * The export dialog: the slot number and model name fields, a live file-name preview
     * beneath them, and the notes on what gets exported (slot source, one-sided and
     * full-throw surfaces, and whether the build would change anything at all).
     */
    private fun showExportBuildDialog(
        model: ModelThrows,
        calibrations: Map<ModelSurface, CockpitSxExport.SurfaceScale>,
        slot: MeasurementSlot?,
    ) {
        val density = resources.displayMetrics.density
        // Converts 16 dp to pixels; at density 2.0 this gives 32 px, with half that above and
        // below.
        val pad = (16 * density).toInt()
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, pad / 2)
        }
        val intro = TextView(this).apply { textSize = 16f; text = getString(R.string.export_radio_message) }
        val oneChoice = TextView(this).apply {
            textSize = 16f
            setPadding(0, (8 * density).toInt(), 0, (8 * density).toInt())
        }

        val slotQuestion = TextView(this).apply {
            textSize = 16f
            setPadding(0, (8 * density).toInt(), 0, 0)
            text = getString(R.string.export_slot_question)
        }
        val slotNote = TextView(this).apply { textSize = 14f; text = getString(R.string.export_slot_note) }
        // A stored value outside 1..999 is pulled into range. It is shown zero-padded with
        // Locale.US digits, so 9 appears as "009".
        val initialSlot = prefs.getInt("export_slot", 9).coerceIn(1, 999)
        val slotInput = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(String.format(Locale.US, "%03d", initialSlot))
            hint = getString(R.string.export_slot_hint)
            textSize = 16f
        }
        val nameQuestion = TextView(this).apply {
            textSize = 16f
            setPadding(0, (8 * density).toInt(), 0, 0)
            text = getString(R.string.export_name_question)
        }
        val nameNote = TextView(this).apply { textSize = 14f; text = getString(R.string.export_name_note) }
        val nameInput = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            setText(CockpitSxExport.sanitiseName(model.name))
            hint = getString(R.string.export_name_hint)
            textSize = 16f
        }

        val summary = TextView(this).apply {
            textSize = 14f
            setPadding(0, (8 * density).toInt(), 0, 0)
            text = exportSummaryLines(calibrations, slot != null)
        }
        val fromSlotLine = TextView(this).apply {
            textSize = 14f
            setPadding(0, (8 * density).toInt(), 0, 0)
            if (slot == null) {
                visibility = View.GONE
            } else {
                text = buildList {
                    add(getString(R.string.export_from_slot, slot.name))
                    val oneSided = MeasurementSlots.oneSidedSurfaces(slot)
                    if (oneSided.isNotEmpty()) {
                        add(getString(R.string.export_warning_one_sided, oneSided.joinToString(", ") { it.label }))
                    }
                    // Slot entries that the export does not use get their own note.
                    val unused = MeasurementSlots.unusedEntries(slot)
                    if (unused.isNotEmpty()) {
                        add(getString(R.string.export_unused_slot, unused.joinToString(", ") { it.label }))
                    }
                }.joinToString("\n")
            }
        }
        // The template is needed up front: the full-throw surfaces and the no-change
        // check both come from it.
        val templateBytes = try {
            resources.openRawResource(R.raw.cockpit_sx_template).readBytes()
        } catch (_: Exception) {
            null
        }
        // Without the template, every main surface lacking a calibration counts as full throw.
        val fullThrow = (templateBytes?.let { CockpitSxExport.fullThrowSurfaces(it, calibrations) }
            ?: listOf(ModelSurface.AILERONS, ModelSurface.FLAPS, ModelSurface.ELEVATOR, ModelSurface.RUDDER)
                .filter { it !in calibrations })
        // Stays null when the template can't be read or the trial build throws. False means the
        // build succeeded but changed nothing.
        val wouldChange = templateBytes?.let {
            runCatching { CockpitSxExport.build(it, calibrations).changes.isNotEmpty() }.getOrNull()
        }
        val fullThrowLine = TextView(this).apply {
            textSize = 14f
            setPadding(0, (8 * density).toInt(), 0, 0)
            if (fullThrow.isNotEmpty()) {
                text = getString(
                    if (slot != null) R.string.export_warning_slot_factory
                    else R.string.export_warning_full_throw,
                    fullThrow.joinToString(", ") { it.label },
                )
            }
            visibility = if (fullThrow.isEmpty()) View.GONE else View.VISIBLE
        }
        val noChangeLine = TextView(this).apply {
            textSize = 14f
            setPadding(0, (8 * density).toInt(), 0, 0)
            // This line only shows for a confirmed no-op. An unknown outcome (null) keeps it
            // hidden.
            if (wouldChange == false) {
                text = getString(
                    R.string.export_warning_no_change,
                    if (CockpitSxExport.hasUsableScale(calibrations)) getString(R.string.export_warning_no_change_clamped)
                    else getString(R.string.export_warning_no_change_no_scale),
                )
            }
            visibility = if (wouldChange == false) View.VISIBLE else View.GONE
        }

        // Parse the slot field: digits only, 1..999, or null while mid-typing - the live
        // file-name preview and the build button's enabling both hang off this.
        fun EditText.parsedSlot(): Int? =
            text.toString().trim().toIntOrNull()?.takeIf { it in 1..999 }

        // Parse the name field; null while invalid keeps the build button locked.
        fun EditText.parsedName(): String? = try {
            CockpitSxExport.sanitiseName(text.toString())
        } catch (_: IllegalArgumentException) {
            null
        }

        // Set once the dialog is shown, so the listeners can enable the positive button.
        var positiveButton: Button? = null

        /** Rebuild the file-name preview (and the build button's gate) from the current fields. */
        fun refreshFileName() {
            val parsedSlot = slotInput.parsedSlot()
            val name = nameInput.parsedName()
            oneChoice.text = when {
                parsedSlot != null && name != null -> CockpitSxExport.exportFileName(parsedSlot, name)
                parsedSlot == null -> getString(R.string.export_slot_invalid)
                else -> getString(R.string.export_name_invalid)
            }
            // A null wouldChange (template unreadable, or the trial build threw) still lets the
            // button enable. Only a confirmed "no changes" blocks it, and doExport repeats every
            // check anyway.
            positiveButton?.isEnabled =
                parsedSlot != null && name != null && wouldChange != false
        }

        slotInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = refreshFileName()
        })
        nameInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = refreshFileName()
        })

        body.addView(intro)
        body.addView(oneChoice)
        body.addView(slotQuestion)
        body.addView(slotNote)
        body.addView(slotInput)
        body.addView(nameQuestion)
        body.addView(nameNote)
        body.addView(nameInput)
        body.addView(summary)
        body.addView(fromSlotLine)
        body.addView(fullThrowLine)
        body.addView(noChangeLine)

        refreshFileName()
        // The first refreshFileName call fills the preview while positiveButton is still null.
        // getButton only returns the button once show() has run, so the second call below is what
        // actually applies the enable/disable gate.
        positiveButton = AlertDialog.Builder(this)
            .setTitle(R.string.export_build_title)
            .setView(body)
            .setPositiveButton(R.string.export_build) { _, _ ->
                val parsedSlot = slotInput.parsedSlot() ?: return@setPositiveButton
                val parsedModelName = nameInput.parsedName() ?: return@setPositiveButton
                // The slot is remembered before the build runs, so it is kept even if the export
                // later fails.
                prefs.edit().putInt("export_slot", parsedSlot).apply()
                doExport(model, calibrations, parsedSlot, parsedModelName)
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
            .getButton(AlertDialog.BUTTON_POSITIVE)
        refreshFileName()
    }

    /** Build and, if anything changed, save the export, reporting the outcome. */
    private fun doExport(
        model: ModelThrows,
        calibrations: Map<ModelSurface, CockpitSxExport.SurfaceScale>,
        slot: Int,
        modelName: String,
    ) {
        // Load the bundled template and check it against its pinned SHA-256.
        val templateBytes = try {
            resources.openRawResource(R.raw.cockpit_sx_template).readBytes()
        } catch (_: Exception) {
            Toast.makeText(this, R.string.export_toast_template_error, Toast.LENGTH_LONG).show()
            return
        }
        // The mask stops sign extension. Without it, a byte of -1 would format as "ffffffff"
        // instead of "ff" and the comparison would fail.
        val sha = MessageDigest.getInstance("SHA-256").digest(templateBytes)
            .joinToString("") { "%02x".format(it.toInt() and 0xFF) }
        // The build only ever runs on template bytes whose digest matches this pin. Changing the
        // raw resource means updating this hash, or every export stops here.
        if (sha != "68234a8f03c13167b050815fc0ae12162fe3c59a26b1db3a5af7454c589abc01") {
            Toast.makeText(this, R.string.export_toast_template_error, Toast.LENGTH_LONG).show()
            return      // never edit an unrecognised template
        }
        // A build failure is reported with the same toast as a failed save.
        val result = try {
            CockpitSxExport.build(templateBytes, calibrations)
        } catch (_: Exception) {
            Toast.makeText(this, R.string.export_toast_save_failed, Toast.LENGTH_LONG).show()
            return
        }
        // Nothing is written when the build leaves the template unchanged.
        if (result.changes.isEmpty()) {
            Toast.makeText(this, R.string.export_toast_no_change, Toast.LENGTH_LONG).show()
            return
        }
        val fileName = CockpitSxExport.exportFileName(slot, modelName)
        // A null URI from the save means nothing was written, so no share dialog is offered.
        val uri = saveExportToDownloads(fileName, result.xml) ?: run {
            Toast.makeText(this, R.string.export_toast_save_failed, Toast.LENGTH_LONG).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.export_done_title)
            .setMessage(getString(R.string.export_done_message, fileName, getString(R.string.export_done_steps)))
            .setPositiveButton(R.string.export_share) { _, _ ->
                val share = Intent(Intent.ACTION_SEND).apply {
                    type = "text/xml"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // Without this grant, the receiving app could not open the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // Errors from starting the chooser are swallowed, so a failed share leaves the
                // saved file and the activity in place.
                runCatching {
                    startActivity(Intent.createChooser(share, getString(R.string.export_share)))
                }
            }
            .setNegativeButton(R.string.dialog_done, null)
            .show()
    }

    /**
     * The bundled core template (Lentus or Stork), read from the raw resource.
     * Null if the resource can't be read.
     */
    private fun coreTemplateBytes(template: CoreExport.Template): ByteArray? = try {
        resources.openRawResource(
            when (template) {
                CoreExport.Template.LENTUS -> R.raw.core_template_lentus
                CoreExport.Template.STORK -> R.raw.core_template_stork
            },
        ).readBytes()
    } catch (_: Exception) {
        null
    }

    companion object
}
