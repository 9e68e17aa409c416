/*
 * Click listener that captures nine values when it is built. On each click it hands them,
 * unchanged and followed by the clicked view, to MainActivity.onClickLambda100, which does all the
 * work.
 */
package com.bratevel.rjb6angle

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

class MainActivityExternalSyntheticLambda100(val activity: MainActivity, val firstRef: Ref.ObjectRef<*>, val secondRef: Ref.ObjectRef<*>, val firstText: TextView, val map: LinkedHashMap<*, *>, val layout: LinearLayout, val value: Float, val secondText: TextView, val thirdRef: Ref.ObjectRef<*>) : View.OnClickListener {
    override fun onClick(view: View) {
        // Arguments keep constructor order, with the clicked view last.
        MainActivity.onClickLambda100(this.activity, this.firstRef, this.secondRef, this.firstText, this.map, this.layout, this.value, this.secondText, this.thirdRef, view)
    }
}
