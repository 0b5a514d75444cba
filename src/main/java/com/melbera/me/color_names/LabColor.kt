package com.melbera.me.color_names

import kotlin.math.sqrt

/**
 * A CIELAB colour as ColorUtils.colorToLAB gives it: lab holds L, a and b in that order.
 */
class LabColor(lab: DoubleArray) {
    val l = lab[0]
    val a = lab[1]
    val b = lab[2]

    /**
     * The plain Euclidean (CIE76) distance.
     */
    fun distanceTo(other: LabColor): Double =
        sqrt((l - other.l) * (l - other.l) + (a - other.a) * (a - other.a) + (b - other.b) * (b - other.b))
}
