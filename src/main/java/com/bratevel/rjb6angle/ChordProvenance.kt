package com.bratevel.rjb6angle

/** Where a computed chord came from. */
enum class ChordProvenance { MEASURED, MANUFACTURER, ESTIMATED }
