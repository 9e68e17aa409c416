/*
 * Sorts map entries by their Int key, smallest first.
 */
package com.bratevel.rjb6angle

class FilePrecheckLinesComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues((a as Map.Entry<Int, *>).key, (b as Map.Entry<Int, *>).key)
}
