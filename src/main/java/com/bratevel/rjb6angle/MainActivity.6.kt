package com.bratevel.rjb6angle

import android.content.Context
import android.content.Intent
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

class MainActivity : AppCompatActivity(), BleClient.Listener {

    companion object

    /**
     * Core export dialog: shows the target radio and template, an editable model name with a live read-out
     * of the resulting file name, the export summary and any warnings, then builds the export for [radio].
     * The build button is enabled only for a name that maps to an export file name, and not when the build
     * is known to change nothing.
     */
    private fun showCoreExportBuildDialog(
        model: ModelThrows,
        calibrations: Map<ModelSurface, CockpitSxExport.SurfaceScale>,
        slot: MeasurementSlot?,
        radio: ExportRadio,
    ) {
        val template = CoreExport.templateFor(model)
        val dp = resources.displayMetrics.density
        // Converts density-independent units to whole pixels, truncating: dp(16) at density 2.0
        // gives 32, at 1.5 gives 24.
        fun dp(px: Int) = (px * dp).toInt()
        val ctx: Context = this

        val column = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(8), dp(16), dp(8))
        }
        fun line(text: String): TextView = TextView(ctx).apply {
            this.text = text
            textSize = 16f
            setPadding(0, dp(8), 0, 0)
        }

        column.addView(TextView(ctx).apply {
            textSize = 16f
            text = getString(R.string.export_core_radio_message, radio.name)
        })
        // Every template other than STORK gets the lentus text.
        val tplKey = if (template == CoreExport.Template.STORK) R.string.export_core_template_stork
        else R.string.export_core_template_lentus
        column.addView(line(getString(tplKey)))

        // Live read-out of the file name the export will be saved as, refreshed on every keystroke.
        val fileNameLabel = TextView(ctx).apply { textSize = 16f; setPadding(0, dp(8), 0, dp(8)) }
        column.addView(fileNameLabel)

        val nameLabel = TextView(ctx).apply { textSize = 16f; setPadding(0, dp(8), 0, 0); text = getString(R.string.export_name_question) }
        column.addView(nameLabel)
        column.addView(TextView(ctx).apply { textSize = 14f; text = getString(R.string.export_core_name_note) })
        val nameInput = EditText(ctx).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            setText(model.name)
            hint = getString(R.string.export_name_hint)
            textSize = 16f
        }
        column.addView(nameInput)
        // A name is usable only when it maps to an export file name.
        fun parsedName(): String? =
            nameInput.text.toString().trim().takeIf { CoreExport.exportFileName(it) != null }

        // Summary
        column.addView(TextView(ctx).apply {
            textSize = 14f
            setPadding(0, dp(8), 0, 0)
            text = exportSummaryLines(calibrations, slot != null)
        })
        column.addView(TextView(ctx).apply {
            textSize = 14f
            setPadding(0, dp(8), 0, 0)
            // Without a slot there are no slot notes or warnings, so the view takes no space.
            if (slot == null) visibility = View.GONE
            else {
                val text = buildList {
                    add(getString(R.string.export_from_slot, slot.name))
                    val oneSided = MeasurementSlots.oneSidedSurfaces(slot)
                    if (oneSided.isNotEmpty()) add(getString(R.string.export_warning_one_sided, oneSided.joinToString(", ") { it.label }))
                    val unused = MeasurementSlots.unusedEntries(slot)
                    if (unused.isNotEmpty()) add(getString(R.string.export_unused_slot, unused.joinToString(", ") { it.label }))
                }.joinToString("\n")
                setText(text)
            }
        })

        // Surfaces left at full throw by the template; without readable template bytes, every one of the
        // four surfaces that has no calibration is listed.
        val templateBytes = coreTemplateBytes(template)
        val unscopedSurfaces = buildList {
            val allThrows = templateBytes?.let { CoreExport.fullThrowSurfaces(it, calibrations) }
            if (allThrows != null) addAll(allThrows)
            else {
                for (s in listOf(ModelSurface.AILERONS, ModelSurface.FLAPS, ModelSurface.ELEVATOR, ModelSurface.RUDDER))
                    if (s !in calibrations) add(s)
            }
        }
        // True when the build would change nothing; null when the template is unavailable or the build fails.
        val outcomeOrNull: Boolean? = if (templateBytes != null) {
            // runCatching turns a throwing build into null (outcome unknown) instead of crashing
            // the dialog.
            runCatching { CoreExport.build(templateBytes, model.name, calibrations).changes.isEmpty() }.getOrNull()
        } else null

        column.addView(TextView(ctx).apply {
            textSize = 14f; setPadding(0, dp(8), 0, 0)
            if (unscopedSurfaces.isNotEmpty()) {
                val key = if (slot != null) R.string.export_warning_slot_factory else R.string.export_warning_full_throw
                setText(getString(key, unscopedSurfaces.joinToString(", ") { it.label }))
            }
            // The warning view is hidden entirely when no surface is left at full throw.
            visibility = if (unscopedSurfaces.isEmpty()) View.GONE else View.VISIBLE
        })
        // No-change advisory: shown only when the build is known to leave everything as it is.
        column.addView(TextView(ctx).apply {
            textSize = 14f; setPadding(0, dp(8), 0, 0)
        }.also { noChangeNote ->
            val unchanged = outcomeOrNull == true
            // Only a definite true shows the note. Null (template missing or build failed) keeps
            // it hidden.
            if (unchanged) {
                noChangeNote.text = getString(R.string.export_core_warning_no_change, template.displayName,
                    if (CockpitSxExport.hasUsableScale(calibrations)) getString(R.string.export_warning_no_change_clamped)
                    else getString(R.string.export_warning_no_change_no_scale))
            }
            noChangeNote.visibility = if (unchanged) View.VISIBLE else View.GONE
        })

        var buildButton: Button? = null
        fun refreshFileName() {
            val name = parsedName()
            fileNameLabel.text = name?.let { CoreExport.exportFileName(it) }
                ?: getString(R.string.export_core_name_invalid)
            // An unknown outcome (null) leaves the button enabled, so doCoreExport gets to
            // re-check and report the failure itself. Only a build known to change nothing
            // disables it.
            buildButton?.isEnabled = name != null && outcomeOrNull != true
        }
        nameInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { refreshFileName() }
        })
        refreshFileName()

        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.export_build_title)
            .setView(column)
            .setPositiveButton(R.string.export_build) { _, _ ->
                val name = parsedName() ?: return@setPositiveButton   // disabled anyway; belt-and-braces
                doCoreExport(model, calibrations, radio, template, name)
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
        // getButton only returns the button once the dialog has been shown, so it is fetched after
        // show() and refreshFileName runs again to apply the initial enabled state. The earlier
        // call only set the label, because the button was still null.
        buildButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        refreshFileName()
    }

    /**
     * Builds and saves the Core export file, then shows one completion dialog with the file name and the
     * steps for [radio], offering to share the saved file. Every failure ends in a toast.
     */
    private fun doCoreExport(model: ModelThrows, calibrations: Map<ModelSurface, CockpitSxExport.SurfaceScale>,
                             radio: ExportRadio, template: CoreExport.Template, modelName: String) {
        // Without template bytes nothing can be built, so the export stops here.
        val tpl = coreTemplateBytes(template)
            ?: run { Toast.makeText(this, R.string.export_toast_template_error, Toast.LENGTH_LONG).show(); return }
        // Reject bundled template bytes that don't match the pinned SHA-256.
        val digest = MessageDigest.getInstance("SHA-256").digest(tpl)
        // Masking with 0xff keeps negative bytes from sign-extending, so every byte gives exactly
        // two hex digits: byte -1 becomes "ff", not "ffffffff".
        val hex = digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        // A digest mismatch shows the same toast as an unreadable template, and nothing is built
        // from those bytes.
        if (hex != CoreExport.sha256For(template)) {
            Toast.makeText(this, R.string.export_toast_template_error, Toast.LENGTH_LONG).show(); return
        }
        // Any exception from the build ends in the save-failed toast, not a crash.
        val outcome = try {
            CoreExport.build(tpl, modelName, calibrations)
        } catch (e: Exception) {
            Toast.makeText(this, R.string.export_toast_save_failed, Toast.LENGTH_LONG).show(); return
        }
        // This is checked again here because the dialog lets the build go ahead when the outcome
        // could not be determined.
        if (outcome.changes.isEmpty()) {  // never save an export that changes nothing
            Toast.makeText(this, R.string.export_toast_no_change, Toast.LENGTH_LONG).show(); return
        }

        // The name was already validated by parsedName, but a null file name still aborts with the
        // save-failed toast.
        val outputFile = CoreExport.exportFileName(modelName) ?: run {
            Toast.makeText(this, R.string.export_toast_save_failed, Toast.LENGTH_LONG).show(); return
        }
        // A null URI means the file was not saved, so no completion dialog is shown.
        val savedUri = saveExportToDownloads(outputFile, outcome.xml) ?: run {
            Toast.makeText(this, R.string.export_toast_save_failed, Toast.LENGTH_LONG).show(); return
        }

        AlertDialog.Builder(this)
            .setTitle(R.string.export_done_title)
            .setMessage(getString(R.string.export_done_message, outputFile, getString(R.string.export_core_done_steps, radio.name)))
            .setPositiveButton(R.string.export_share) { _, _ ->
                val share = Intent(Intent.ACTION_SEND)
                    .apply { type = "text/xml"; putExtra(Intent.EXTRA_STREAM, savedUri)
                        // The receiving app needs this flag to read the content URI of the saved
                        // file.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
                // startActivity can throw when no activity can handle the intent. Such a failure
                // is swallowed and the dialog just closes.
                runCatching { startActivity(Intent.createChooser(share, getString(R.string.export_share))) }
            }
            .setNegativeButton(R.string.dialog_done, null)
            .show()
    }


    /**
     * Any failure opening or reading the raw resource yields null instead of throwing.
     */
    private fun jetiTemplateBytes(template: JetiExport.Template): ByteArray? = try {
        val res = when (template) {
            JetiExport.Template.EVOA -> R.raw.jeti_template_evoa
            JetiExport.Template.AVAL -> R.raw.jeti_template_aval
        }
        resources.openRawResource(res).readBytes()
    } catch (e: Exception) {
        null
    }
}
