/*
 * After each edit of the name field, this watcher calls
 * MainActivity.showCoreFactoryBuildDialogRefresh with the build-button holder, the fixed factory
 * outcome and the field.
 */
package com.bratevel.rjb6angle

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import kotlin.jvm.internal.Ref

class MainActivityShowCoreFactoryBuildDialog7(
    private val buildButton: Ref.ObjectRef<Button>,
    private val outcome: CoreExport.FactoryOutcome,
    private val nameEdit: EditText,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) =
        MainActivity.showCoreFactoryBuildDialogRefresh(buildButton, outcome, nameEdit)
}
