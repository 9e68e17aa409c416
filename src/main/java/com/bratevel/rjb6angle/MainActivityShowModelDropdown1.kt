/*
 * Stores the chosen brand in a holder that the search watcher also reads, and rebuilds the model
 * list only when no search text is entered.
 */
package com.bratevel.rjb6angle

import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import kotlin.jvm.internal.Ref

class MainActivityShowModelDropdown1(
    private val brands: List<String>,
    private val dropdownBrand: Ref.ObjectRef<String>,
    private val search: EditText,
    private val adapter: MainActivity.ModelPickerAdapter,
    private val activity: MainActivity,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(p: AdapterView<*>?, v: View?, i: Int, id: Long) {
        // Spinner positions index brands directly here; this list has no prompt row offset.
        val newBrand = brands[i]
        // Reselecting the current brand does nothing.
        if (newBrand != dropdownBrand.element) {
            dropdownBrand.element = newBrand
            val text = search.text
            // When a query is typed, the list waits for the next text change, which then filters
            // with the new brand.
            if (text.isNullOrEmpty()) {
                // Empty query mode lists the whole brand — refresh.
                adapter.setRows(activity.buildPickerRows(dropdownBrand.element, ""))
                adapter.notifyDataSetChanged()
            }
        }
    }
    override fun onNothingSelected(p: AdapterView<*>?) {}
}
