package com.dratetec

/**
 * One eye's refraction in a ficha: visual acuity without correction (avsc), sphere, cylinder, axis,
 * addition, acuity with correction (av), pinhole (ph) and near acuity (avvp), as typed.
 */
data class RxOptometrica(
    val avsc: String = "",
    val sph: String = "",
    val cyl: String = "",
    val eje: String = "",
    val add: String = "",
    val av: String = "",
    val ph: String = "",
    val avvp: String = ""
)
