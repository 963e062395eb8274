package com.dratetec

/** An order's states in their order: new orders start "En Laboratorio" (OrdenTrabajo's default). */
internal val EstadosPedido = listOf("En Laboratorio", "Listo para entrega", "Entregado")

/** The state after [estado]; "Entregado" is the last and stays; an unknown state goes back to the first. */
fun siguienteEstadoPedido(estado: String): String {
    val actual = EstadosPedido.indexOfFirst { it.equals(estado.trim(), ignoreCase = true) }
    return if (actual < 0) EstadosPedido.first() else EstadosPedido[minOf(actual + 1, EstadosPedido.lastIndex)]
}
