/*
 * After every edit of the export dialog's name field, this watcher hands the file-name label,
 * build-button holder, dry-run flag, gate failure list and the field to
 * MainActivity.showCoreExportBuildDialogRefreshFileName.
 */
package com.bratevel.rjb6angle

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

class MainActivityShowCoreExportBuildDialog1(
    private val fileText: TextView,
    private val activity: MainActivity,
    private val buildButton: Ref.ObjectRef<Button>,
    private val dryRunNoChange: Boolean?,
    private val gateFailures: List<String>,
    private val nameEdit: EditText,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    /**
     * Only this callback acts; the other two are empty, so each edit runs the refresh once.
     * dryRunNoChange may be null and is passed through as is.
     */
    override fun afterTextChanged(s: Editable?) =
        MainActivity.showCoreExportBuildDialogRefreshFileName(fileText, activity, buildButton, dryRunNoChange, gateFailures, nameEdit)
}
