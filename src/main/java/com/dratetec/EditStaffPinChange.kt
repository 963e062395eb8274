/*
 * PIN change handler: only length is checked, so input that is not digits is still stored.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

class EditStaffPinChange(
    private val pinState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Input longer than 6 characters is ignored
        if (it.length <= 6) {
            pinState.value = it
        }
    }
}
