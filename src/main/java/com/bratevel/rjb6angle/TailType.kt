package com.bratevel.rjb6angle

/** The two tail families the layout model covers: a conventional tail with
 *  separate elevator and rudder, or a V-tail with a left and a right blade. */
enum class TailType { STANDARD, V }
