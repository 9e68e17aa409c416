/*
 * Each selection change calls MainActivity.showChannelAssignmentDialogRefreshDup with the servo
 * list, duplicate-warning text, continue-button holder and the map of all channel spinners. The
 * check therefore spans every channel, not just the one that changed.
 */
package com.bratevel.rjb6angle

import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref

// Per-channel spinner listener — re-checks for duplicates on change.
class MainActivityShowChannelAssignmentDialogRebuildRowsSpinner11(
    private val servos: Ref.ObjectRef<List<ChannelAssignment.ServoSlot>>,
    private val dupText: TextView,
    private val activity: MainActivity,
    private val continueButton: Ref.ObjectRef<Button>,
    private val spinners: LinkedHashMap<String, Spinner>,
) : AdapterView.OnItemSelectedListener {
    /**
     * The Ref.ObjectRef holders are read at call time, so a servo list or button set after this
     * listener was built is what the refresh sees.
     */
    override fun onItemSelected(p: AdapterView<*>?, v: View?, i: Int, l: Long) =
        MainActivity.showChannelAssignmentDialogRefreshDup(servos, dupText, activity, continueButton, spinners)
    /**
     * Clearing a selection leaves the duplicate state untouched.
     */
    override fun onNothingSelected(p: AdapterView<*>?) {}
}
