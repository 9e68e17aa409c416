/*
 * After an edit, this watcher passes the file-name label, build-button holder, dry-run flag and
 * both the slot and name fields to MainActivity.showJetiExportBuildDialogRefreshFileName.
 */
package com.bratevel.rjb6angle

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

class MainActivityShowJetiExportBuildDialogWatcher1(
    private val fileText: TextView,
    private val activity: MainActivity,
    private val buildButton: Ref.ObjectRef<Button>,
    private val dryRunNoChange: Boolean?,
    private val slotEdit: EditText,
    private val nameEdit: EditText,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) =
        MainActivity.showJetiExportBuildDialogRefreshFileName(fileText, activity, buildButton, dryRunNoChange, slotEdit, nameEdit)
}
