/*
 * Sorts Triple items by their Int first component, largest first.
 */
package com.bratevel.rjb6angle

class ArmPerModeFunctionsDescending<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues((b as Triple<Int, *, *>).first, (a as Triple<Int, *, *>).first)
}
