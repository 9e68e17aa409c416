/*
 * Brand choices are forwarded to MainActivity.showModelDropdown, so the spinner acts as a launcher
 * rather than holding a selection.
 */
package com.bratevel.rjb6angle

import android.view.View
import android.widget.AdapterView

/**
 * Brand spinner. Position 0 is the prompt row (kept non-selectable
 * via the adapter's isEnabled override). When the user picks a brand,
 * reset the brand spinner and open that brand's model dropdown.
 */
class MainActivitySetupHomeBrandDropdown1(private val brands: List<String>, private val activity: MainActivity) :
    AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // This check also absorbs the callback that the reset to 0 below can trigger, so no brand
        // is looked up for the prompt.
        if (position == 0) return
        // The prompt shifts spinner positions by one, so position 3 maps to brands[2].
        val brand = brands[position - 1]
        activity.binding.brandDropdown.setSelection(0) // reset brand list selection
        activity.showModelDropdown(brand)
    }
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
