/*
 * Text-change callback that discards every value it receives and changes no state.
 */
package com.dratetec

internal object StaffFormCardIgnoreText : (String) -> Unit {
    override fun invoke(it: String) { }
}
