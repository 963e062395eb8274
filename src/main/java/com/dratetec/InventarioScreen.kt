/*
 * Shows a branch's inventory screen. A load runs each time reloadKey changes and fills the shared
 * list state from loadInventoryOfflineFirst; the totals, the category list and the filtered rows
 * are all derived from that one state. The screen creates its states once and hands them to
 * InventarioScreenLazyColumnContent, which lays out the rows using the cards below. Row actions
 * such as InventoryItemDeleteAction and InventoryItemSyncAction run in the screen's coroutine
 * scope. They write their results back into the same list, pending flag and status message, so the
 * list redraws without a reload.
 */
package com.dratetec

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Products at or below this stock count as low stock. */
private const val LOW_STOCK = 2

@Composable
fun InventarioScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // The token is read from the session preferences once, when the screen enters composition. A
    // token saved later is not picked up until the screen is composed again.
    val token = remember {
        context.getSharedPreferences("DrateTecSession", Context.MODE_PRIVATE).getString("pb_token", "").orEmpty()
    }
    val scope = rememberCoroutineScope()
    val inventario = remember { mutableStateOf<List<InventarioItem>>(emptyList()) }
    // Calling the factory object runs its invoke, so search starts as a fresh state with no text
    // typed.
    val search = remember { InventarioSearchStateFactory() }
    val categoria = remember { InventarioCategoriaStateFactory() }
    val statusMessage = remember { mutableStateOf("") }
    val pendingSync = remember { mutableStateOf(false) }
    val reloadKey = remember { mutableIntStateOf(0) }
    val showForm = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<InventarioItem?>(null) }
    val actionError = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }

    // Keyed on reloadKey, this runs once on entry and again whenever something increments
    // reloadKey; a change cancels a load still in progress and restarts it.
    LaunchedEffect(reloadKey.intValue) {
        isLoading.value = true
        error.value = null
        val result = loadInventoryOfflineFirst(context, token)
        // A failed load only sets the error, so the list keeps whatever items it already held.
        if (result == null) {
            error.value = "No se pudo cargar el inventario."
        } else {
            inventario.value = result.items
            pendingSync.value = result.pendingSync
            // The offline notice is written only when the status is blank, so a message left by a
            // delete or sync action is not overwritten by a reload.
            if (result.loadedFromLocal && statusMessage.value.isBlank()) {
                statusMessage.value = "Sin conexión: inventario guardado en este dispositivo."
            }
        }
        isLoading.value = false
    }

    val filtered = remember {
        derivedStateOf {
            val query = search.value.trim()
            inventario.value.filter { item ->
                (categoria.value == "Todos" || item.cat == categoria.value) &&
                    (query.isBlank() || listOf(item.cod, item.desc, item.marca).any { it.contains(query, ignoreCase = true) })
            }
        }
    }
    val categorias = listOf("Todos") + inventario.value.map { it.cat }.filter { it.isNotBlank() }.distinct()
    // Uses the same threshold as the red stock text on each card; stock 2 counts as low, stock 3
    // does not.
    val lowStock = inventario.value.count { it.stock <= LOW_STOCK }
    // Each price is multiplied by its stock; for example, items priced 150.0×3 and 80.0×1 give
    // 530.0.
    val totalValor = inventario.value.sumOf { it.precio * it.stock }
    // Remembered once with the three states it changes, so the button gets the same handler on
    // every recomposition.
    val openNewForm = remember { OpenNewFormAction(editing, showForm, actionError) }

    // The 96.dp bottom content padding leaves room under the last row, where the floating "Nuevo
    // producto" button sits.
    Scaffold(
        containerColor = OpticaThemeRuntime.bg,
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = openNewForm,
                icon = { Icon(Icons.Default.Add, contentDescription = null) },
                text = { Text("Nuevo producto") }
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(start = 18.dp, end = 18.dp, top = 12.dp, bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = InventarioScreenLazyColumnContent(
                onBack, inventario, lowStock, totalValor, search, categorias, categoria, statusMessage,
                pendingSync, scope, context, token, reloadKey, showForm, editing, actionError, saving, isLoading,
                error, filtered
            )
        )
    }
}

@Composable
internal fun InventorySummaryCard(total: Int, lowStock: Int, totalValor: Double) {
    // Each of the three tiles takes weight 1f, so they share the row's width equally whatever
    // their text.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf(
            Triple("Productos", total.toString(), OpticaThemeRuntime.blueSoft),
            Triple("Stock bajo", lowStock.toString(), OpticaThemeRuntime.amberSoft),
            Triple("Valor", moneyApp(totalValor), OpticaThemeRuntime.greenSoft)
        ).forEach { (title, value, bg) ->
            Surface(shape = RoundedCornerShape(18.dp), color = bg, modifier = Modifier.weight(1f)) {
                Column(Modifier.padding(12.dp)) {
                    Text(title, color = OpticaThemeRuntime.sub, fontSize = 12.sp)
                    Text(value, color = OpticaThemeRuntime.text, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                }
            }
        }
    }
}

@Composable
internal fun InventorySyncStatusCard(message: String, pendingSync: Boolean, onSync: () -> Unit) {
    // The card turns amber while changes are pending and green otherwise; the sync button appears
    // only when changes are pending.
    Surface(
        shape = RoundedCornerShape(18.dp),
        color = if (pendingSync) OpticaThemeRuntime.amberSoft else OpticaThemeRuntime.greenSoft,
        modifier = Modifier.fillMaxWidth()
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(message, color = OpticaThemeRuntime.text, fontSize = 13.sp, modifier = Modifier.weight(1f))
            if (pendingSync) {
                TextButton(onClick = onSync) { Text("Sincronizar ahora") }
            }
        }
    }
}

@Composable
internal fun InventoryItemCard(
    item: InventarioItem,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onSync: () -> Unit,
    onQuickEntry: () -> Unit,
    onQuickExit: () -> Unit
) {
    // This flag is held by the card itself, so the delete button only opens the dialog. onDelete
    // runs only after "Eliminar" is confirmed.
    var confirmDelete by remember { mutableStateOf(false) }
    Surface(shape = RoundedCornerShape(20.dp), color = OpticaThemeRuntime.card, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(item.desc, color = OpticaThemeRuntime.text, fontWeight = FontWeight.Bold)
                    // Blank parts are dropped before joining, so cod "A1", an empty marca and cat
                    // "Armazones" show as "A1 · Armazones".
                    Text(
                        listOf(item.cod, item.marca, item.cat).filter { it.isNotBlank() }.joinToString(" · "),
                        color = OpticaThemeRuntime.sub,
                        fontSize = 12.sp
                    )
                }
                Text(moneyApp(item.precio), color = OpticaThemeRuntime.text, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Stock: ${item.stock}",
                    color = if (item.stock <= LOW_STOCK) Color(0xFFEF4444) else Color(0xFF16A34A),
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                TextButton(onClick = onQuickExit) { Text("−1") }
                TextButton(onClick = onQuickEntry) { Text("+1") }
                IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, contentDescription = "Editar") }
                IconButton(onClick = onSync) { Icon(Icons.Default.Refresh, contentDescription = "Sincronizar") }
                IconButton(onClick = { confirmDelete = true }) {
                    Icon(Icons.Default.Delete, contentDescription = "Eliminar", tint = Color(0xFFEF4444))
                }
            }
        }
    }
    // The dialog sits outside the Surface but is still part of this card's composition, so it
    // closes when the card leaves the list.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Eliminar producto") },
            text = { Text("¿Eliminar ${item.desc} del inventario?") },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; onDelete() }) { Text("Eliminar") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancelar") } }
        )
    }
}

@Composable
internal fun InventoryFormCard(
    editing: InventarioItem?,
    saving: Boolean,
    actionError: String?,
    onCancel: () -> Unit,
    onSave: (InventarioItem) -> Unit
) {
    // Keyed on editing, every field resets to the new item's values when a different editing value
    // is passed. A new product starts with category "Armazones", stock "0" and blank price and
    // cost.
    val cod = remember(editing) { mutableStateOf(editing?.cod.orEmpty()) }
    val desc = remember(editing) { mutableStateOf(editing?.desc.orEmpty()) }
    val cat = remember(editing) { mutableStateOf(editing?.cat ?: "Armazones") }
    val stock = remember(editing) { mutableStateOf(editing?.stock?.toString() ?: "0") }
    val precio = remember(editing) { mutableStateOf(editing?.precio?.toString() ?: "") }
    val costo = remember(editing) { mutableStateOf(editing?.costo?.toString() ?: "") }
    val marca = remember(editing) { mutableStateOf(editing?.marca.orEmpty()) }
    val proveedor = remember(editing) { mutableStateOf(editing?.proveedor.orEmpty()) }

    // A local helper that gives every field one line and full width; number fields get a decimal
    // keyboard.
    @Composable
    fun field(label: String, state: MutableState<String>, onChange: (String) -> Unit, number: Boolean = false) =
        OutlinedTextField(
            value = state.value,
            onValueChange = onChange,
            label = { Text(label) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = if (number) KeyboardType.Decimal else KeyboardType.Text),
            modifier = Modifier.fillMaxWidth()
        )

    Surface(shape = RoundedCornerShape(22.dp), color = OpticaThemeRuntime.card, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                if (editing == null) "Nuevo producto" else "Editar producto",
                color = OpticaThemeRuntime.text, fontSize = 18.sp, fontWeight = FontWeight.Bold
            )
            field("Código", cod, InventoryFormCodChange(cod))
            field("Producto", desc, InventoryFormDescChange(desc))
            field("Categoría", cat, InventoryFormCatChange(cat))
            // Stock uses the decimal keyboard but is parsed as an Int on save, so "3.5" is saved
            // as 0.
            field("Stock", stock, InventoryFormStockChange(stock), number = true)
            field("Precio", precio, { precio.value = it }, number = true)
            field("Costo", costo, { costo.value = it }, number = true)
            field("Marca", marca, InventoryFormMarcaChange(marca))
            field("Proveedor", proveedor, InventoryFormProveedorChange(proveedor))
            // Errors from a failed save are shown inside the form, above the buttons.
            if (!actionError.isNullOrBlank()) Text(actionError, color = Color(0xFFEF4444), fontSize = 13.sp)
            Row {
                OutlinedButton(onClick = onCancel, enabled = !saving, modifier = Modifier.weight(1f)) { Text("Cancelar") }
                Spacer(Modifier.width(10.dp))
                // On save, fields are trimmed and any text that cannot be parsed becomes 0 without
                // a warning. Commas are turned into points, so "12,50" becomes 12.5, but "1.234,5"
                // becomes "1.234.5" and is saved as 0.0. A new item gets sourceIndex -1, while an
                // edited item keeps its own. Both buttons are disabled while saving.
                Button(
                    enabled = !saving,
                    modifier = Modifier.weight(1f),
                    onClick = {
                        onSave(
                            InventarioItem(
                                cod = cod.value.trim(),
                                desc = desc.value.trim(),
                                cat = cat.value.trim().ifBlank { "Armazones" },
                                stock = stock.value.trim().toIntOrNull() ?: 0,
                                precio = precio.value.replace(',', '.').toDoubleOrNull() ?: 0.0,
                                costo = costo.value.replace(',', '.').toDoubleOrNull() ?: 0.0,
                                proveedor = proveedor.value.trim(),
                                marca = marca.value.trim(),
                                sourceIndex = editing?.sourceIndex ?: -1
                            )
                        )
                    }
                ) { Text(if (saving) "Guardando..." else "Guardar") }
            }
        }
    }
}

@Composable
internal fun InventoryLoadingCard() {
    Row(Modifier.fillMaxWidth().padding(24.dp), horizontalArrangement = Arrangement.Center) {
        CircularProgressIndicator()
        Spacer(Modifier.width(12.dp))
        Text("Cargando inventario…", color = OpticaThemeRuntime.sub, modifier = Modifier.align(Alignment.CenterVertically))
    }
}

@Composable
internal fun InventoryEmptyCard() {
    Surface(shape = RoundedCornerShape(18.dp), color = OpticaThemeRuntime.field, modifier = Modifier.fillMaxWidth()) {
        Text("Sin productos", color = OpticaThemeRuntime.sub, modifier = Modifier.padding(18.dp))
    }
}

/** Deletes the card's product (locally first, then on the server) and shows the outcome. */
internal class InventoryItemDeleteAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val token: String,
    private val item: InventarioItem,
    private val inventario: MutableState<List<InventarioItem>>,
    private val pendingSync: MutableState<Boolean>,
    private val statusMessage: MutableState<String>
) : () -> Unit {
    /**
     * The launched coroutine writes back the items, the pending flag and the message from the
     * result, whatever the outcome, so the card disappears once the returned list no longer holds
     * it.
     */
    override fun invoke() {
        scope.launch {
            val result = deleteInventoryItemOfflineFirst(context, token, item)
            inventario.value = result.items
            pendingSync.value = result.pendingSync
            statusMessage.value = result.message
        }
    }
}

/** Pushes the branch's inventory, with this card's product, to the server now. */
internal class InventoryItemSyncAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val token: String,
    private val item: InventarioItem,
    private val inventario: MutableState<List<InventarioItem>>,
    private val pendingSync: MutableState<Boolean>,
    private val statusMessage: MutableState<String>
) : () -> Unit {
    /**
     * syncInventoryNow is given no item, so it syncs everything that is pending; the item only
     * names the product in the message. The pending flag becomes the opposite of the result, and
     * the list itself is not reloaded.
     */
    override fun invoke() {
        scope.launch {
            val ok = syncInventoryNow(context, token)
            pendingSync.value = !ok
            statusMessage.value = if (ok) "${item.desc} sincronizado." else "No se pudo sincronizar. El inventario sigue guardado localmente."
        }
    }
}
