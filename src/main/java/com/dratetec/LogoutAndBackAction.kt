/*
 * Logout callback that clears the local session with the given context first, then calls onBack.
 */
package com.dratetec

import android.content.Context

internal class LogoutAndBackAction(
    private val context: Context,
    private val onBack: () -> Unit
) : () -> Unit {
    override fun invoke() {
        cerrarSesionLocal(context)
        onBack()
    }
}
