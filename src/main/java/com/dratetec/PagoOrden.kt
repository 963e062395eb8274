/*
 * One payment entry; unless given, each instance gets a random UUID id, the date from
 * todayDisplay, and the "Efectivo" method.
 */
package com.dratetec

import java.util.UUID

data class PagoOrden(
    val id: String = UUID.randomUUID().toString(),
    val fecha: String = todayDisplay(),
    val monto: Double = 0.0,
    val metodo: String = "Efectivo",
    val nota: String = ""
)
