/*
 * Immutable record of a date, description, type, amount and source index, with defaults.
 */
package com.dratetec

data class CajaMovimiento(
    val fecha: String = todayShortApp(),
    val desc: String = "",
    val tipo: String = "Ingreso",
    val monto: Double = 0.0,
    val sourceIndex: Int = -1
)
