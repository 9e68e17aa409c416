/*
 * Where a plane's model file comes from: its file name, its date and its origin.
 */
package com.bratevel.rjb6angle

object PlaneFiles {
    enum class Origin { BUNDLED_TEMPLATE }

    data class PlaneFileInfo(val fileName: String, val dateMillis: Long, val origin: Origin)
}
