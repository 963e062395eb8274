/*
 * Wraps onBack in a new lambda that simply calls it when invoked.
 */
package com.dratetec

internal fun nuevoPacienteHeaderOnBack(onBack: () -> Unit): () -> Unit = { onBack() }
