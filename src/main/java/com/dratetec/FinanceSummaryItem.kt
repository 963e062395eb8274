/*
 * Wraps the four finance totals in a lazy-list item lambda that passes them unchanged to
 * FinanceSummaryCard.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun FinanceSummaryItem(
    ingresos: Double,
    egresos: Double,
    utilidad: Double,
    porCobrar: Double
): @Composable LazyItemScope.() -> Unit = {
    FinanceSummaryCard(ingresos, egresos, utilidad, porCobrar)
}
