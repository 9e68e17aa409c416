/*
 * Comparator ordering ModelThrows items by name; casting any other element type throws
 * ClassCastException.
 */
package com.bratevel.rjb6angle

import java.util.Comparator

class MainActivityBuildPickerRowsInlinedSortedBy4<T> : Comparator<T> {
    override fun compare(t: T, t2: T): Int {
        return compareValues((t as ModelThrows).name, (t2 as ModelThrows).name)
    }
}
