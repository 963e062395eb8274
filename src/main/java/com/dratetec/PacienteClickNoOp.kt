/*
 * A patient click handler that ignores the clicked patient entirely.
 */
package com.dratetec

internal object PacienteClickNoOp : (Paciente) -> Unit {
    override fun invoke(it: Paciente) {}
}
