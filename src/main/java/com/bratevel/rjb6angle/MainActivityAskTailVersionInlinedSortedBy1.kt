/*
 * Comparator ordering TailVariant values by ordinal; casting any other element type throws
 * ClassCastException.
 */
package com.bratevel.rjb6angle

import java.util.Comparator

class MainActivityAskTailVersionInlinedSortedBy1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as TailVariant).ordinal, (b as TailVariant).ordinal)
}
