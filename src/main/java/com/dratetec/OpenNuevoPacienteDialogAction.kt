/*
 * Opens the new-patient dialog by setting the shared flag to true, but only when
 * blockIfMobileLicenseExpired returns false for the given context.
 */
package com.dratetec

import android.content.Context
import androidx.compose.runtime.MutableState

internal class OpenNuevoPacienteDialogAction(
    private val context: Context,
    private val showNuevoDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // On a true result the flag is left as it was.
        if (!blockIfMobileLicenseExpired(context)) {
            showNuevoDialog.value = true
        }
    }
}
