/*
 * Appends the row index to the patient key, so "abc" at index 2 gives "abc-2".
 */
package com.dratetec

internal object PacientesItemKey : (Int, Paciente) -> Any {
    override fun invoke(index: Int, paciente: Paciente): Any {
        return "${paciente.buildPacienteKey()}-$index"
    }
}
