/*
 * Binds one fixed tab index to a selection callback, giving each tab a no-argument click handler.
 */
package com.dratetec

internal class CertificadoTabSelectAction(
    private val onSelectedIndexChange: (Int) -> Unit,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        onSelectedIndexChange(index)
    }
}
