package com.dratetec

import androidx.compose.runtime.MutableState

class RoleSelectAction(
    private val role: String,
    private val selectedRole: MutableState<String>
) {
    /**
     * Reselecting the same role keeps it selected; there is no toggle-off.
     */
    operator fun invoke() {
        selectedRole.value = role
    }
}
