/*
 * Shows the accounts-receivable section title with how many orders have a saldo above zero; orders
 * with zero or negative saldo are not counted.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class FinanzasReceivableSummary(
    private val data: MutableState<WorkspaceMobileData>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val receivableCount = data.value.pedidos.count { it.saldo > 0.0 }
        SectionTitleLite("Cuentas por cobrar", "$receivableCount orden(es) con saldo")
    }
}
