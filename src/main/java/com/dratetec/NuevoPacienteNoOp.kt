/*
 * Callback that accepts a string and drops it with no effect.
 */
package com.dratetec

object NuevoPacienteNoOp : (String) -> Unit {
    override fun invoke(it: String) {}
}
