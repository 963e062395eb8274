package com.dratetec

import androidx.compose.runtime.MutableState

internal class CreateStaffDialogPinChange(
    private val pin: MutableState<String>
) : (String) -> Unit {
    /**
     * Length 6 is accepted and 7 is rejected. Non-digit characters are not filtered.
     */
    override fun invoke(value: String) {
        // The PIN holds at most 6 characters; longer input is ignored
        if (value.length <= 6) {
            pin.value = value
        }
    }
}
