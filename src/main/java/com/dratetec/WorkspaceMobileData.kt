/*
 * Groups patient, inventory, appointment, cash-movement and order lists into one value; each list
 * defaults to empty.
 */
package com.dratetec

data class WorkspaceMobileData(
    val pacientes: List<Paciente> = emptyList(),
    val inventario: List<InventarioItem> = emptyList(),
    val citas: List<CitaAgenda> = emptyList(),
    val transacciones: List<CajaMovimiento> = emptyList(),
    val pedidos: List<PedidoResumen> = emptyList()
)
