/*
 * Builds the finance screen: it loads workspace data, then shows a summary card, three tabs
 * (recent cash movements, a point-of-sale cart, and orders with pending balances) and an optional
 * expense form. FinanzasScreen owns all state and passes it down, while PosCard, GastoFormCard and
 * the small cards below only render and report user actions through callbacks. The load runs once
 * per reloadKey value, and a successful expense save increments reloadKey, so totals and stock are
 * re-read after a write. FinanzasConfirmSale receives the same reloadKey, saving, error, cart and
 * input holders. The colour values mix fixed accents with getters that read the current
 * OpticaThemeRuntime palette.
 */
package com.dratetec

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Fixed accent colours: these four keep their values whatever palette OpticaThemeRuntime holds.
 */
internal val FinBlue = Color(0xFF007AFF)
private val FinGreen = Color(0xFF14B87A)
internal val FinRed = Color(0xFFFF5A52)
private val FinOrange = Color(0xFFF59E0B)

/**
 * Each of these getters reads OpticaThemeRuntime at the moment it is accessed, so it follows that
 * object's current value instead of capturing one when the file's properties are initialised.
 */
private val finBg get() = OpticaThemeRuntime.bg
private val finCard get() = OpticaThemeRuntime.card
private val finText get() = OpticaThemeRuntime.text
private val finSub get() = OpticaThemeRuntime.sub
internal val finBlueSoft get() = OpticaThemeRuntime.blueSoft
private val finGreenSoft get() = OpticaThemeRuntime.greenSoft
internal val finRedSoft get() = OpticaThemeRuntime.redSoft
private val finOrangeSoft get() = OpticaThemeRuntime.amberSoft
private val finGray get() = OpticaThemeRuntime.field

/**
 * The root of the screen. onBack is used only by the hero header's back action, and every piece of
 * state the tabs and forms use is declared here and hoisted into the child composables.
 */
@Composable
fun FinanzasScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // This is read once, when the call first enters composition. A token stored later is not seen
    // until the screen is composed afresh.
    val token = remember {
        context.getSharedPreferences("DrateTecSession", Context.MODE_PRIVATE)
            .getString("pb_token", "")
            .orEmpty()
    }
    // This scope is tied to this composition, so a save launched from it is cancelled if the
    // screen leaves composition.
    val scope = rememberCoroutineScope()

    // Starts as a default-constructed WorkspaceMobileData, so the summary and lists can compose
    // before the first load finishes. If a load fails, data keeps the value it already held.
    var data by remember { mutableStateOf(WorkspaceMobileData()) }
    // rememberSaveable keeps the tab, product code and quantity text across configuration changes.
    // Data, cart and the flags use plain remember and start over when the activity is recreated.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    var isLoading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // The checkout (FinanzasConfirmSale) takes these as state holders.
    val reloadKeyState = remember { mutableIntStateOf(0) }
    // These delegates read and write the same holder that FinanzasConfirmSale receives, so a
    // change it makes recomposes this screen.
    var reloadKey by reloadKeyState
    var showGastoForm by remember { mutableStateOf(false) }
    // One saving flag is shared by the checkout and the expense form. While either write runs, the
    // form's buttons are disabled and the Cobrar button collapses.
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    // One error slot serves both the expense form and the POS card, so a message set by one also
    // appears in the other when both are on screen.
    val actionErrorState = remember { mutableStateOf<String?>(null) }
    var actionError by actionErrorState
    // Cart lines are appended, never merged. Adding the same product twice gives two separate
    // CartItem entries.
    val cartState = remember { mutableStateOf<List<CartItem>>(emptyList()) }
    var cart by cartState
    val productCodeState = rememberSaveable { mutableStateOf("") }
    var productCode by productCodeState
    val qtyTextState = rememberSaveable { mutableStateOf("1") }
    var qtyText by qtyTextState

    // Reloads the workspace data whenever reloadKey changes
    LaunchedEffect(reloadKey) {
        // The effect runs on first composition and again for each new reloadKey. Compose cancels a
        // load still in progress when the key changes. isLoading is set before the fetch and
        // cleared after either outcome.
        isLoading = true
        error = null
        try {
            data = AppWorkspaceRepository.fetchData(context, token)
        } catch (e: Exception) {
            // The exception's own text is dropped. The user sees this fixed message, and data
            // keeps whatever it held before.
            error = "No se pudo cargar el módulo financiero."
        }
        isLoading = false
    }

    // Recomputed from the cart on every recomposition. For example, 2 × 10.0 plus 1 × 5.0 gives
    // 25.0. The value feeds PosCard's total.
    val totalCart = cart.sumOf { it.product.precio * it.qty }

    Scaffold(
        containerColor = finBg,
        floatingActionButton = {
            if (selectedTab == 1) {
                // Shown only on the POS tab. With an empty cart, or while a save is running, it
                // collapses to its icon. expanded changes only the layout, not the click handler.
                ExtendedFloatingActionButton(
                    // One sale: each product's stock is lowered and one income recorded in a
                    // single write (processVenta); on failure the cart stays for a retry.
                    onClick = FinanzasConfirmSale(
                        context, scope, token, savingState, actionErrorState, cartState,
                        productCodeState, qtyTextState, reloadKeyState
                    ),
                    text = { Text("Cobrar") },
                    icon = { Icon(Icons.Default.CheckCircle, null, modifier = Modifier.size(16.dp)) },
                    shape = RoundedCornerShape(22.dp),
                    containerColor = FinBlue,
                    contentColor = Color.White,
                    expanded = cart.isNotEmpty() && !saving
                )
            }
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .background(finBg)
                .padding(padding),
            contentPadding = PaddingValues(start = 18.dp, end = 18.dp, bottom = 150.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            item {
                // The header's action toggles showGastoForm, and its label switches between
                // opening and closing wording to match that flag.
                WorkspaceHeroHeader(
                    title = "Finanzas",
                    subtitle = "Caja, ventas y cobros",
                    icon = Icons.Default.AttachMoney,
                    iconBackground = WorkspaceHeroGreenSoft,
                    onBack = onBack,
                    actionText = if (showGastoForm) "Cerrar" else "+ Gasto",
                    onAction = { showGastoForm = !showGastoForm }
                )
            }

            // onRetry increments reloadKey, which restarts the LaunchedEffect load above. The
            // trailing lambda supplies the summary, tabs, form and tab content as this module's
            // items.
            workspaceModuleItems(
                isLoading = isLoading,
                error = error,
                onRetry = { reloadKey++ }
            ) {
                item {
                    // Summed here, in the item's own composition, so the card follows data.
                    val totalIngresos = data.transacciones.filter { it.tipo == "Ingreso" }.sumOf { it.monto }
                    // abs makes each Egreso count as positive, whether its monto is stored
                    // negative or positive. Example: Ingreso 100, Egreso -30 and Egreso 20 give
                    // ingresos 100, egresos 50 and utilidad 50. A movement of any other tipo, such
                    // as Ajuste, enters neither total.
                    val totalEgresos = data.transacciones.filter { it.tipo == "Egreso" }.sumOf { kotlin.math.abs(it.monto) }
                    val utilidad = totalIngresos - totalEgresos
                    // This sums every pedido's saldo, including zero or negative ones, while the
                    // Cobrar tab lists only orders with saldo > 0.
                    val aCobrar = data.pedidos.sumOf { it.saldo }
                    FinanceSummaryCard(
                        totalIngresos = totalIngresos,
                        totalEgresos = totalEgresos,
                        utilidad = utilidad,
                        aCobrar = aCobrar
                    )
                }

                item {
                    // selectedTab holds the index FinanceTabs reports. The when below maps 0, 1
                    // and every other value to that tab's content.
                    FinanceTabs(selectedTab = selectedTab, onSelected = { selectedTab = it })
                }

                // The form item sits above the tab content, so it appears on whichever tab is
                // selected while showGastoForm is true.
                if (showGastoForm) {
                    item {
                        GastoFormCard(
                            saving = saving,
                            error = actionError,
                            onCancel = { showGastoForm = false },
                            onSave = { desc, monto ->
                                scope.launch {
                                    // Setting saving here disables the form's buttons until the
                                    // finally block resets it. That reset happens after success, a
                                    // false result or an exception.
                                    saving = true
                                    actionError = null
                                    try {
                                        // Recorded as an Egreso dated with the current calendar
                                        // day through asAppDate. monto arrives positive because
                                        // the form enables Guardar only for amounts above zero.
                                        val ok = AppWorkspaceRepository.addMovimiento(
                                            context,
                                            token,
                                            CajaMovimiento(
                                                tipo = "Egreso",
                                                fecha = Calendar.getInstance(Locale.US).asAppDate(),
                                                desc = desc,
                                                monto = monto
                                            )
                                        )
                                        // Only success closes the form and triggers a reload. A
                                        // false result or an exception keeps the form open with
                                        // its input, so the user can retry.
                                        if (ok) {
                                            showGastoForm = false
                                            reloadKey++
                                        } else {
                                            actionError = "No se pudo registrar el gasto."
                                        }
                                    } catch (ex: Exception) {
                                        // Falls back to the fixed text when the exception carries
                                        // no message.
                                        actionError = ex.message ?: "No se pudo registrar el gasto"
                                    } finally {
                                        saving = false
                                    }
                                }
                            }
                        )
                    }
                }

                when (selectedTab) {
                    0 -> {
                        item { WorkspaceSectionTitle(title = "Últimos movimientos") }
                        // With no movements, a single placeholder card replaces the list items.
                        if (data.transacciones.isEmpty()) {
                            item {
                                WorkspaceEmptyCard(
                                    title = "Sin movimientos",
                                    subtitle = "Aparecerán aquí ingresos, gastos y ventas."
                                )
                            }
                        } else {
                            // Only the first 8 movements show, in the order the repository
                            // returned them. LazyColumn requires unique keys: CajaMovimientoKey
                            // holds the stored position.
                            items(data.transacciones.take(8), key = CajaMovimientoKey) { movimiento ->
                                TransactionCard(movimiento)
                            }
                        }
                    }
                    1 -> {
                        item {
                            PosCard(
                                inventario = data.inventario,
                                productCode = productCode,
                                onProductCodeChange = { productCode = it },
                                qtyText = qtyText,
                                onQtyTextChange = { qtyText = it },
                                cart = cart,
                                totalCart = totalCart,
                                actionError = actionError,
                                onAdd = {
                                    val product = posProduct(data.inventario, productCode)
                                    if (product == null) {
                                        // posProduct matches the typed code against the last
                                        // loaded inventario. A null result means no match, and
                                        // nothing is added to the cart.
                                        actionError = "Producto no encontrado."
                                    } else {
                                        // Invalid or too-low input falls back to 1: "abc" → 1, "0"
                                        // → 1, "-3" → 1, "5" → 5.
                                        val qty = qtyText.toIntOrNull()?.coerceAtLeast(1) ?: 1
                                        // The quantity, with what the cart already holds of this
                                        // product, is checked against the stock in the last
                                        // loaded data, not against a fresh read.
                                        if (qty + cart.filter { it.product == product }.sumOf { it.qty } > product.stock) {
                                            // Example: stock 5, the cart already holds 3 of this
                                            // product and qty is 3, so 3 + 3 = 6 > 5 and the add
                                            // is rejected. A qty of 2 gives 5, which is added.
                                            actionError = "Stock insuficiente. Disponible: ${product.stock}."
                                        } else {
                                            // A successful add clears any earlier error, including
                                            // one raised by the expense form, because the two
                                            // share this slot.
                                            actionError = null
                                            // A new list is assigned instead of mutating the old
                                            // one, so the state holder sees the change and
                                            // recomposes.
                                            cart = cart + CartItem(product, qty)
                                        }
                                    }
                                },
                                onRemove = { item ->
                                    val index = cart.indexOfFirst { it === item }
                                    if (index >= 0) cart = cart.toMutableList().apply { removeAt(index) }
                                }
                            )
                        }
                    }
                    else -> {
                        // Any tab value other than 0 or 1 lands here. FinanceTabs only ever sends
                        // 2.
                        item { WorkspaceSectionTitle(title = "Pedidos por cobrar") }
                        // The placeholder shows when no order has a positive saldo. Orders with a
                        // zero or negative saldo never appear in this tab.
                        if (data.pedidos.none { it.saldo > 0 }) {
                            item {
                                WorkspaceEmptyCard(
                                    title = "Todo cobrado",
                                    subtitle = "No hay saldos pendientes por cobrar."
                                )
                            }
                        } else {
                            // Items are keyed by order id, so ids must be unique among these
                            // orders, since LazyColumn rejects duplicate keys.
                            items(data.pedidos.filter { it.saldo > 0 }, key = { it.id }) { pedido ->
                                PedidoCobrarCard(pedido)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Displays four totals that were computed by the caller, in two rows of two equally weighted
 * boxes, each formatted with moneyApp. The card does no arithmetic of its own.
 */
@Composable
internal fun FinanceSummaryCard(
    totalIngresos: Double,
    totalEgresos: Double,
    utilidad: Double,
    aCobrar: Double
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(30.dp),
        colors = CardDefaults.cardColors(containerColor = finCard),
        elevation = CardDefaults.cardElevation(0.dp)
    ) {
        Column(modifier = Modifier.padding(18.dp)) {
            Text(text = "Resumen financiero", color = finSub, fontWeight = FontWeight.SemiBold)
            Spacer(modifier = Modifier.height(14.dp))

            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                MetricBoxLite(
                    title = "Ingresos",
                    value = totalIngresos.moneyApp(),
                    caption = "registrados",
                    valueColor = FinGreen,
                    accent = finGreenSoft,
                    modifier = Modifier.weight(1f)
                )
                MetricBoxLite(
                    title = "Egresos",
                    value = totalEgresos.moneyApp(),
                    caption = "gastos",
                    valueColor = FinRed,
                    accent = finRedSoft,
                    modifier = Modifier.weight(1f)
                )
            }
            Spacer(modifier = Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Utilidad turns red only when negative. Zero counts as non-negative and stays
                // blue, and the soft background stays blue either way.
                MetricBoxLite(
                    title = "Utilidad",
                    value = utilidad.moneyApp(),
                    caption = "neta",
                    valueColor = if (utilidad >= 0) FinBlue else FinRed,
                    accent = finBlueSoft,
                    modifier = Modifier.weight(1f)
                )
                MetricBoxLite(
                    title = "Por cobrar",
                    value = aCobrar.moneyApp(),
                    caption = "saldos",
                    valueColor = FinOrange,
                    accent = finOrangeSoft,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

/**
 * A tab's position in tabs is the value passed to onSelected. Reordering the labels therefore
 * changes which content FinanzasScreen's when shows under each label.
 */
@Composable
internal fun FinanceTabs(selectedTab: Int, onSelected: (Int) -> Unit) {
    val tabs = listOf("Resumen", "POS", "Cobrar")
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each pill takes an equal share of the width. The selected pill is filled blue with white
        // text, and the others use the card colour with the secondary text colour.
        tabs.forEachIndexed { index, label ->
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .clickable { onSelected(index) },
                shape = RoundedCornerShape(50.dp),
                color = if (selectedTab == index) FinBlue else finCard
            ) {
                Text(
                    text = label,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 12.dp),
                    color = if (selectedTab == index) Color.White else finSub,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Holds its own text input and reports a description and a parsed amount through onSave. saving
 * and error come from the caller, which performs the write and decides whether the form closes.
 */
@Composable
internal fun GastoFormCard(
    saving: Boolean,
    error: String?,
    onCancel: () -> Unit,
    onSave: (String, Double) -> Unit
) {
    var desc by rememberSaveable { mutableStateOf("") }
    var monto by rememberSaveable { mutableStateOf("") }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(30.dp),
        colors = CardDefaults.cardColors(containerColor = finCard),
        elevation = CardDefaults.cardElevation(0.dp)
    ) {
        Column(modifier = Modifier.padding(18.dp)) {
            Text(text = "Registrar gasto", color = finText, fontSize = 21.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(14.dp))
            AppFieldLite(
                label = "Descripción",
                value = desc,
                onValueChange = { desc = it },
                placeholder = "Arriendo, insumos, servicio...",
                capitalization = KeyboardCapitalization.Sentences
            )
            Spacer(modifier = Modifier.height(10.dp))
            AppFieldLite(
                label = "Monto",
                value = monto,
                onValueChange = { monto = it },
                placeholder = "0.00",
                keyboardType = KeyboardType.Decimal
            )
            // The alert appears only for a non-blank error; null or blank hides it.
            if (!error.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(12.dp))
                AlertBoxLite(text = error, color = FinRed, bg = finRedSoft)
            }
            Spacer(modifier = Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Cancelar is also disabled while saving, so this card cannot be closed while a
                // write is still running.
                Button(
                    onClick = onCancel,
                    enabled = !saving,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(18.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = finGray,
                        contentColor = finText
                    )
                ) { Text("Cancelar") }
                // Enabled only when the description is non-blank and the parsed amount is above
                // zero. For example, "0.00" keeps it disabled even with a description filled in.
                Button(
                    onClick = { onSave(desc, monto.toDoubleOrZeroApp()) },
                    enabled = !saving && desc.isNotBlank() && monto.toDoubleOrZeroApp() > 0,
                    modifier = Modifier.weight(1.2f),
                    shape = RoundedCornerShape(18.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = FinRed,
                        contentColor = Color.White
                    )
                ) { Text(if (saving) "Guardando..." else "Guardar") }
            }
        }
    }
}

/**
 * A view of the point of sale. Product code, quantity text, cart, total and error all come from
 * the caller, and adding or removing entries only calls back, so this card keeps no state of its
 * own.
 */
@Composable
internal fun PosCard(
    inventario: List<InventarioItem>,
    productCode: String,
    onProductCodeChange: (String) -> Unit,
    qtyText: String,
    onQtyTextChange: (String) -> Unit,
    cart: List<CartItem>,
    totalCart: Double,
    actionError: String?,
    onAdd: () -> Unit,
    onRemove: (CartItem) -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(30.dp),
        colors = CardDefaults.cardColors(containerColor = finCard),
        elevation = CardDefaults.cardElevation(0.dp)
    ) {
        Column(modifier = Modifier.padding(18.dp)) {
            Text(text = "Punto de venta", color = finText, fontSize = 21.sp, fontWeight = FontWeight.Bold)
            Text(
                text = "Busque por código o nombre. Al cobrar se descuenta stock y se registra ingreso.",
                color = finSub,
                fontSize = 13.sp,
                lineHeight = 18.sp
            )
            Spacer(modifier = Modifier.height(14.dp))

            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                AppFieldLite(
                    label = "Producto",
                    value = productCode,
                    onValueChange = onProductCodeChange,
                    placeholder = "Código o nombre",
                    modifier = Modifier.weight(1.5f)
                )
                AppFieldLite(
                    label = "Cant.",
                    value = qtyText,
                    onValueChange = onQtyTextChange,
                    placeholder = "1",
                    keyboardType = KeyboardType.Number,
                    modifier = Modifier.weight(0.7f)
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            // Always enabled. Checks for product existence, quantity and stock happen in the
            // caller's onAdd, which reports problems through actionError.
            Button(
                onClick = onAdd,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = FinBlue,
                    contentColor = Color.White
                )
            ) { Text("Agregar al carrito") }

            if (!actionError.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(12.dp))
                AlertBoxLite(text = actionError, color = FinRed, bg = finRedSoft)
            }

            Spacer(modifier = Modifier.height(16.dp))
            Text(text = "Carrito", color = finText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(8.dp))
            if (cart.isEmpty()) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(18.dp),
                    color = finGray
                ) {
                    Text(text = "Sin productos en el carrito", modifier = Modifier.padding(18.dp), color = finSub)
                }
            } else {
                // Cart entries render in a plain Column inside one lazy item, so every entry
                // composes at once, however long the cart is.
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    cart.forEach { item ->
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(18.dp),
                            color = finGray
                        ) {
                            Row(
                                modifier = Modifier.padding(14.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(item.product.desc, color = finText, fontWeight = FontWeight.Bold)
                                    Text(
                                        text = "${item.qty} x ${item.product.precio.moneyApp()}",
                                        color = finSub,
                                        fontSize = 12.sp
                                    )
                                }
                                // Line total, computed as unit price times quantity. For example,
                                // 3 × 12.50 → 37.50.
                                Text(
                                    text = (item.product.precio * item.qty).moneyApp(),
                                    color = finText,
                                    fontWeight = FontWeight.Bold
                                )
                                // The caller's onRemove finds the entry by identity, not equality,
                                // so when two entries compare equal only the tapped one is
                                // removed.
                                IconButton(onClick = { onRemove(item) }) {
                                    Icon(Icons.Default.Close, null, tint = FinRed)
                                }
                            }
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(14.dp))
            // totalCart comes from the caller instead of being summed here, so it always matches
            // what the caller computed from the same cart.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = finGreenSoft
            ) {
                Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(text = "Total", color = finText, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    Text(
                        text = totalCart.moneyApp(),
                        color = FinGreen,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/**
 * Colours one movement by its tipo: Ingreso green, Egreso red, Ajuste orange, anything else blue.
 * Both whens list the same tipos, so a new tipo must be added to each of them.
 */
@Composable
internal fun TransactionCard(movimiento: CajaMovimiento) {
    val color = when (movimiento.tipo) {
        "Ingreso" -> FinGreen
        "Egreso" -> FinRed
        "Ajuste" -> FinOrange
        else -> FinBlue
    }
    val bg = when (movimiento.tipo) {
        "Ingreso" -> finGreenSoft
        "Egreso" -> finRedSoft
        "Ajuste" -> finOrangeSoft
        else -> finBlueSoft
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = finCard),
        elevation = CardDefaults.cardElevation(0.dp)
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(
                modifier = Modifier.size(46.dp),
                shape = CircleShape,
                color = bg
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(Icons.Default.AttachMoney, null, tint = color)
                }
            }
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                // A blank description falls back to "Movimiento". A long one is cut to a single
                // line with an ellipsis.
                Text(
                    text = movimiento.desc.ifBlank { "Movimiento" },
                    color = finText,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(text = "${movimiento.fecha} • ${movimiento.tipo}", color = finSub, fontSize = 13.sp)
            }
            // monto prints exactly as stored, so an Egreso's sign here depends on the stored
            // value, unlike the summary, which applies abs.
            Text(
                text = movimiento.monto.moneyApp(),
                color = color,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Shows one order and its pending saldo. The name line falls back to the order id when pacNombre
 * is blank, and the id appears again in the subtitle next to the status.
 */
@Composable
internal fun PedidoCobrarCard(pedido: PedidoResumen) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = finCard),
        elevation = CardDefaults.cardElevation(0.dp)
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(
                modifier = Modifier.size(46.dp),
                shape = CircleShape,
                color = finOrangeSoft
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(Icons.Default.AttachMoney, null, tint = FinOrange)
                }
            }
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(text = pedido.pacNombre.ifBlank { pedido.id }, color = finText, fontWeight = FontWeight.Bold)
                Text(text = "Orden ${pedido.id} • ${pedido.estado}", color = finSub, fontSize = 13.sp)
            }
            // The saldo is shown in red whatever its sign. The caller passes only orders with
            // saldo > 0.
            Text(text = pedido.saldo.moneyApp(), color = FinRed, fontWeight = FontWeight.Bold)
        }
    }
}
