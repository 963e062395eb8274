package com.dratetec

import java.util.UUID

/**
 * Each construction draws a new random id and calls todayDisplay(); copy() keeps both values.
 */
data class CertificadoVisualGenerado(
    val id: String = UUID.randomUUID().toString(),
    val pacDoc: String = "",
    val pacNombre: String = "",
    val fichaId: String = "",
    val fechaEmision: String = todayDisplay(),
    val edad: String = "",
    val antecedentes: String = "Ninguno",
    val diagnostico: String = "",
    val recomendaciones: String = "",
    val incluirMotivo: Boolean = true,
    val incluirSalud: Boolean = true,
    val incluirMotilidad: Boolean = false
)
