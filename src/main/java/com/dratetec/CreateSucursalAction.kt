/*
 * Calls the create callback with the name captured at construction.
 */
package com.dratetec

internal class CreateSucursalAction(
    private val onCreate: (String) -> Unit,
    private val cleanName: String
) : () -> Unit {
    override fun invoke() {
        onCreate(cleanName)
    }
}
