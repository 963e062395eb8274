/*
 * Lazy-list item that renders the orders section title, with a subtitle counting the orders; three
 * orders give "3 orden(es) vinculadas a este paciente".
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SectionTitleItem(private val pedidos: MutableState<List<OrdenTrabajo>>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SectionTitle(title = "Órdenes de laboratorio", subtitle = "${pedidos.value.size} orden(es) vinculadas a este paciente")
    }
}
