/*
 * Every edit of the name field calls MainActivity.showFrSkyExportBuildDialogRefreshFileName with
 * the file-name label, the build-button holder, the nullable dry-run flag and the field.
 */
package com.bratevel.rjb6angle

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

class MainActivityShowFrSkyExportBuildDialog1(
    private val fileText: TextView,
    private val activity: MainActivity,
    private val buildButton: Ref.ObjectRef<Button>,
    private val dryRunNoChange: Boolean?,
    private val nameEdit: EditText,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    /**
     * Unlike the core export watcher, this one passes no gate failure list, so the refresh gets
     * only the name and the dry-run flag.
     */
    override fun afterTextChanged(s: Editable?) =
        MainActivity.showFrSkyExportBuildDialogRefreshFileName(fileText, activity, buildButton, dryRunNoChange, nameEdit)
}
