/*
 * Holds one work order as plain immutable data: patient fields, dates, lab, state, amounts and the
 * list of payments.
 */
package com.dratetec

/**
 * fecha is filled in at construction time; saldo is not computed from total and abono here;
 * fichaIdx and sourceIndex default to -1.
 */
data class OrdenTrabajo(
    val id: String = "",
    val pacDoc: String = "",
    val pacNombre: String = "",
    val fecha: String = todayDisplay(),
    val fechaEntrega: String = "",
    val lab: String = "",
    val estado: String = "En Laboratorio",
    val total: Double = 0.0,
    val abono: Double = 0.0,
    val saldo: Double = 0.0,
    val pago: String = "Efectivo",
    val planAcumulativo: Boolean = false,
    val lentesParam: LentesOrden = LentesOrden(),
    val pagos: List<PagoOrden> = emptyList(),
    val fichaIdx: Int = -1,
    val sourceIndex: Int = -1
)
