/*
 * Creates a fresh Compose text state, starting empty, for the admin password on each call.
 */
package com.dratetec

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object DeleteStaffCardAdminPasswordInit : () -> MutableState<String> {
    override fun invoke(): MutableState<String> =
        mutableStateOf("")
}
