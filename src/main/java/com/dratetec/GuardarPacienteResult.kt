package com.dratetec

/**
 * Result of saving a patient; paciente stays null unless set, so check ok first.
 */
private data class GuardarPacienteResult(
    val ok: Boolean,
    val message: String,
    val paciente: Paciente? = null
)
