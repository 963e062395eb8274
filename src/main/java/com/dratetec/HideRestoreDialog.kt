/*
 * Function object that closes the restore dialog by setting its shared flag to false.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

class HideRestoreDialog(private val showRestoreDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showRestoreDialog.value = false
    }
}
