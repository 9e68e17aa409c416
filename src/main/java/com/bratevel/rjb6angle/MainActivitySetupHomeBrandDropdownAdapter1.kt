/*
 * Builds spinner rows from the given strings using the platform's simple spinner layout;
 * getDropDownView and isEnabled both single out position 0.
 */
package com.bratevel.rjb6angle

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat

/** ArrayAdapter that shows the prompt row (position 0) in grey and disables it. */
class MainActivitySetupHomeBrandDropdownAdapter1(private val activity: MainActivity, list: List<String>) : ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, list) {
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v = super.getDropDownView(position, convertView, parent)
        // The TextView check skips recolouring when the row view is some other kind; every other
        // position keeps the default colour.
        if (position == 0 && v is TextView) {
            v.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray))
        }
        return v
    }
    /**
     * Together with the listener's position-0 return, this keeps the prompt from ever acting as a
     * brand.
     */
    override fun isEnabled(position: Int): Boolean = position != 0
}
