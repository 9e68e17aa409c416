/*
 * Orders CaptureItems by the rank of their key's surface in order; a null key or an unlisted
 * surface ranks 9.
 */
package com.bratevel.rjb6angle

class CaptureListOrderComparator<T>(private val order: Map<Any?, Int>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val ka = order[(a as CoreExport.CaptureItem).key?.surface] ?: 9
        val kb = order[(b as CoreExport.CaptureItem).key?.surface] ?: 9
        return compareValues(ka, kb)
    }
}
