/*
 * Holds one agenda appointment for a patient: id, patient document and name, date, time, reason,
 * status and a source index that defaults to -1.
 */
package com.dratetec

data class CitaAgenda(
    val id: String = "",
    val pacDoc: String = "",
    val pacNombre: String = "",
    val fecha: String = todayIsoApp(),
    val hora: String = "10:00",
    val motivo: String = "",
    val estado: String = "Pendiente",
    val sourceIndex: Int = -1
)
