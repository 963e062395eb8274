/*
 * Stores typed pin text unless it exceeds six characters, in which case the previous pin stays.
 */
package com.dratetec

import androidx.compose.runtime.MutableState

internal class StaffFormCardPinInput(private val pin: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
                if (it.length <= 6) {
                    pin.value = it
                }
            }
}
