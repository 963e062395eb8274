/*
 * Draws the finance module header with the text moneyApp gives for the income, every "$" removed,
 * and the back action.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class FinanzasHeaderItem(
    private val ingresos: Double,
    private val onBack: () -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        ModuleHeader("Finanzas", "Caja, ventas y reportes", moneyApp(ingresos).replace("$", ""), onBack)
    }
}
