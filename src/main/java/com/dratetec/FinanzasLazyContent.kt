/*
 * Builds the finance screen's lazy list from shared Compose states and precomputed totals. A
 * header item always comes first. After it comes a loading card, an error item, or the summary and
 * tab strip followed by the selected tab's content. Tab 0 shows cash movements with an optional
 * expense form, tab 1 shows the point-of-sale item, and tab 2 lists orders with an outstanding
 * balance. State values are read while the items are built, so which items appear follows their
 * current values.
 */
package com.dratetec

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The totals (ingresos, egresos, utilidad, porCobrar, totalCart) are fixed Double values for this
 * instance. The other parameters are shared states and callbacks handed on to child items, which
 * read or write them.
 */
private class FinanzasLazyContent(
    private val ingresos: Double,
    private val onBack: () -> Unit,
    private val isLoading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val reloadKey: MutableIntState,
    private val egresos: Double,
    private val utilidad: Double,
    private val porCobrar: Double,
    private val selectedTab: MutableIntState,
    private val showGastoForm: MutableState<Boolean>,
    private val actionError: MutableState<String?>,
    private val saving: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val token: String,
    private val data: MutableState<WorkspaceMobileData>,
    private val productCode: MutableState<String>,
    private val qtyText: MutableState<String>,
    private val totalCart: Double,
    private val cart: MutableState<List<CartItem>>
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        listScope.item {
            FinanzasHeaderItem(ingresos, onBack)(this)
        }

        // Loading takes precedence over an error: while isLoading is true, an error that is also
        // set is not shown.
        if (isLoading.value) {
            listScope.item {
                WorkspaceLoadingCard()
            }
        } else if (error.value != null) {
            listScope.item {
                ErrorItem(reloadKey, error)(this)
            }
        } else {
            listScope.item {
                FinanceSummaryItem(
                    ingresos = ingresos,
                    egresos = egresos,
                    utilidad = utilidad,
                    porCobrar = porCobrar
                )(this)
            }

            listScope.item {
                FinanceTabsItem(selectedTab)(this)
            }

            // A selectedTab value other than 0, 1 or 2 adds nothing after the tabs row.
            when (selectedTab.intValue) {
                0 -> {
                    listScope.item {
                        GastoAndReloadRow(showGastoForm, reloadKey)(this)
                    }
                    // The expense form is added only while showGastoForm is true, and it receives
                    // that same state along with reloadKey.
                    if (showGastoForm.value) {
                        listScope.item {
                            GastoFormItem(
                                showGastoForm,
                                actionError,
                                saving,
                                scope,
                                token,
                                reloadKey
                            )(this)
                        }
                    }
                    listScope.item {
                        MovimientosTitleItem(data)(this)
                    }
                    // An empty transaction list gets a placeholder card after the title instead of
                    // keyed movement cards.
                    if (data.value.transacciones.isEmpty()) {
                        listScope.item {
                            WorkspaceEmptyCard("Sin movimientos", "Aparecerán aquí ingresos, gastos y ventas.")
                        }
                    } else {
                        // Compose requires keys to be unique within the list and throws on
                        // duplicates, so CajaMovimientoKey must tell every movement apart.
                        listScope.items(
                            items = data.value.transacciones,
                            key = { CajaMovimientoKey(it) }
                        ) { mov ->
                            TransactionCard(mov)
                        }
                    }
                }
                1 -> {
                    listScope.item {
                        FinanzasPosItem(productCode, qtyText, totalCart, data, actionError, cart)(this)
                    }
                }
                2 -> {
                    listScope.item {
                        FinanzasReceivableSummary(data)(this)
                    }
                    // Only orders whose saldo is strictly above zero count as pending. For
                    // example, saldos of 50, 0 and -10 leave just the first order.
                    val pedidosPendientes = data.value.pedidos.filter { it.saldo > 0 }
                    if (pedidosPendientes.isEmpty()) {
                        listScope.item {
                            WorkspaceEmptyCard("Todo cobrado", "No hay saldos pendientes por cobrar.")
                        }
                    } else {
                        // PedidoResumenIdMapper supplies the keys, so it must yield distinct
                        // values across the filtered orders, just as the movement keys must.
                        listScope.items(
                            items = pedidosPendientes,
                            key = { PedidoResumenIdMapper(it) }
                        ) { pedido ->
                            PedidoCobrarCard(pedido)
                        }
                    }
                }
            }
        }
    }
}
