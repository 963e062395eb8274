package com.dratetec

/**
 * Result of saving a patient; paciente stays null unless set, so check success first.
 */
internal data class GuardarPacienteResult(
    val success: Boolean,
    val message: String,
    val paciente: Paciente? = null
)
