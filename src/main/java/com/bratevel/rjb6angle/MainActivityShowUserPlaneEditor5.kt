/*
 * After each edit of the plane name, MainActivity.showUserPlaneEditorRefreshMatch receives the
 * field, the match label and the fill button. The button is held directly here rather than through
 * a Ref holder.
 */
package com.bratevel.rjb6angle

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

class MainActivityShowUserPlaneEditor5(
    private val nameEdit: EditText,
    private val matchText: TextView,
    private val activity: MainActivity,
    private val fillButton: Button,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) =
        MainActivity.showUserPlaneEditorRefreshMatch(nameEdit, matchText, activity, fillButton)
}
