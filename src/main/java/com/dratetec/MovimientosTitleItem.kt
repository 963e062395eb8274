/*
 * Draws the Movimientos section title with the transaction count as its subtitle. Reading
 * data.value here makes it recompose when that state changes.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class MovimientosTitleItem(
    private val data: MutableState<WorkspaceMobileData>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        SectionTitleLite("Movimientos", "${data.value.transacciones.size} transacción(es)")
    }
}
