/*
 * Shared callback that does nothing, for parameters expecting a () -> Unit.
 */
package com.dratetec

internal object PacientesScreenNoOp : () -> Unit {
    override fun invoke() {
    }
}
