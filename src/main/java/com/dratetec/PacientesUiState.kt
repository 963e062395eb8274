/*
 * The patient list screen has three states: loading, a loaded list, or an error message.
 */
package com.dratetec

sealed class PacientesUiState {
    object Loading : PacientesUiState()
    data class Success(val pacientes: List<Paciente>) : PacientesUiState()
    data class Error(val message: String) : PacientesUiState()
}
