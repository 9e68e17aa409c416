/*
 * Each edit of the search field rebuilds the picker rows for the brand currently in the shared
 * holder and tells the adapter to redraw.
 */
package com.bratevel.rjb6angle

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

class MainActivityShowModelDropdown2(
    private val adapter: MainActivity.ModelPickerAdapter,
    private val activity: MainActivity,
    private val dropdownBrand: Ref.ObjectRef<String>,
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // A null Editable becomes an empty query, the same input the brand spinner uses to list
        // the whole brand.
        adapter.setRows(activity.buildPickerRows(dropdownBrand.element, s?.toString().orEmpty()))
        adapter.notifyDataSetChanged()
    }
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
