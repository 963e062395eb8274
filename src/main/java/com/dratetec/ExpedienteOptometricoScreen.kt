/*
 * Shows one patient's record as a single scrolling list: header and summary cards, a three-tab
 * strip, then the exams, the work orders with their payments, or the certificate. The lists and
 * flags live in remembered states. A keyed LaunchedEffect fills them, and a realtime subscription
 * on the workspace topic refreshes them through refreshExpedienteRealtime. Write handlers receive
 * localReloadKey, and any increment of it restarts the keyed load. Cards share ExpedienteCard and
 * ExpedienteDato, which hides blank values. NuevaOrdenTrabajoForm and RegistrarAbonoInlineForm
 * check their input before handing it to save callbacks.
 */
package com.dratetec

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

internal val ExpBlue = Color(0xFF007AFF)
internal val ExpGreen = Color(0xFF14B87A)
internal val ExpRed = Color(0xFFFF5A52)
/**
 * A getter rather than a stored value, so each read follows OpticaThemeRuntime's current dark
 * flag.
 */
private val expBg: Color
    get() = if (OpticaThemeRuntime.dark) OpticaThemeRuntime.bg else Color(0xFFF2F2F7)

/**
 * A patient's record: their exams (fichas) and work orders, loaded for this patient only from the
 * active branch's workspace, reloaded when [reloadKey] or a write here changes, and refreshed live.
 */
@Composable
fun ExpedienteOptometricoScreen(
    paciente: Paciente,
    reloadKey: Int,
    onBack: () -> Unit,
    onAbrirFicha: () -> Unit,
    onFichaSeleccionada: (FichaOptometrica) -> Unit,
) {
    val context = LocalContext.current
    // Read once when the screen enters composition, so a token stored later is not seen until the
    // screen is composed again; a missing key yields an empty string.
    val token = remember {
        context.getSharedPreferences("DrateTecSession", Context.MODE_PRIVATE).getString("pb_token", "").orEmpty()
    }
    val scope = rememberCoroutineScope()
    val fichas = remember { mutableStateOf<List<FichaOptometrica>>(emptyList()) }
    val pedidos = remember { mutableStateOf<List<OrdenTrabajo>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val isLoading = remember { mutableStateOf(true) }
    // Local reload counter and a key of the load effect below; it is handed to the error item and
    // to the write handlers, so bumping it reloads the record without the caller changing
    // reloadKey.
    val localReloadKey = remember { mutableIntStateOf(0) }
    // 0 is Historial, 1 is Órdenes, and any other value is Certificado, matching the when in the
    // list and the order of the tab titles.
    val selectedTab = remember { mutableIntStateOf(0) }
    val orderError = remember { mutableStateOf<String?>(null) }
    val showOrdenForm = remember { mutableStateOf(false) }
    val isSavingOrden = remember { mutableStateOf(false) }
    val statusMessage = remember { mutableStateOf<String?>(null) }
    // The order whose inline payment form is open; null hides that form.
    val ordenParaAbono = remember { mutableStateOf<OrdenTrabajo?>(null) }
    // The exam awaiting delete confirmation; a non-null value shows the AlertDialog at the end of
    // this function.
    val fichaAEliminar = remember { mutableStateOf<FichaOptometrica?>(null) }
    // The certificate's chosen exam index; the realtime refresh clamps it into the new list.
    val certSelectedIndex = remember { mutableIntStateOf(0) }
    // Time in ms of the last realtime reload, kept across events for the throttle.
    val lastRealtimeRefreshAt = remember { mutableStateOf(0L) }

    // Runs on first composition and again when the patient, the caller's reloadKey or
    // localReloadKey changes; a key change cancels a load still running. On failure the lists keep
    // their earlier contents and only error is set; error is cleared only by a successful load.
    LaunchedEffect(paciente.doc, reloadKey, localReloadKey.intValue) {
        isLoading.value = true
        try {
            val data = OpticaRepository.fetchExpedientePaciente(context, token, false, paciente.doc)
            fichas.value = data.fichas
            pedidos.value = data.pedidos
            error.value = null
        } catch (e: Exception) {
            error.value = e.message ?: "No se pudo cargar el expediente."
        }
        // Reached after both outcomes, so the loading card goes away even when the fetch throws.
        isLoading.value = false
    }
    // Keyed on patient and token, so a new patient gets a new subscription and onDispose closes
    // the old one. The workspace id is read when the client is built, and a blank id subscribes to
    // the * topic.
    DisposableEffect(paciente.doc, token) {
        val realtime = PocketBaseRealtimeClient(
            baseUrl = ServerSettings.backendUrl,
            token = token,
            topics = listOf("app_workspace/${OpticaRepository.workspaceRef(context).workspaceId.ifBlank { "*" }}"),
            onEvent = ExpedienteRealtimeStarter(scope, context, token, paciente, lastRealtimeRefreshAt, fichas,
                pedidos, error, certSelectedIndex, statusMessage),
            onStatus = ExpedienteRealtimeLog
        )
        realtime.connect()
        // Leaving the screen or changing a key disconnects, so no connection outlives the patient
        // it was opened for.
        onDispose { realtime.disconnect() }
    }

    // Each row is a lazy item, so the header, the cards, the tab strip and the tab's content
    // scroll together; the tab's items are rebuilt from the when whenever selectedTab changes.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(expBg),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // These four items are present whatever the tab, load or error state.
        item { ExpedienteHeaderItem(paciente, onBack) }
        item { with(PatientInfoItemContent(paciente)) { Content() } }
        item { with(ExpedienteOverviewItemContent(paciente, fichas, pedidos)) { Content() } }
        item { with(ExpedienteTabsItemContent(selectedTab, orderError)) { Content() } }
        // The status, loading and error cards stack in that order above the tab content and can
        // show together, for example an earlier error while a new load runs.
        statusMessage.value?.let { msg -> item { ExpedienteStatusCardItem(msg)(this) } }
        if (isLoading.value) item { ExpedienteStatusCardItem("Cargando expediente...")(this) }
        // The error card can sit above lists still filled from an earlier successful load.
        if (error.value != null) item { with(ErrorItemContent(localReloadKey, error)) { Content() } }
        when (selectedTab.intValue) {
            0 -> {
                // One snapshot of the list feeds the item count and the per-index lambdas, so keys
                // and rows refer to the same list in this pass.
                val lista = fichas.value
                item { HistorialTitleItem(fichas)(this) }
                // With no exams, the empty card carries the only Nueva ficha button; otherwise the
                // button sits above the list.
                if (lista.isEmpty()) {
                    item { EmptyHistoryItem(onAbrirFicha)(this) }
                } else {
                    item { ExpedienteAccion("Nueva ficha", onAbrirFicha) }
                    items(lista.size, key = FichaKeySelector(FichaIdSelector, lista),
                        contentType = FichaContentTypeSelector(NullFichaContentType, lista)) { index ->
                        FichaItemContent(lista, onFichaSeleccionada, fichaAEliminar)(this, index)
                    }
                }
            }
            1 -> {
                val lista = pedidos.value
                item { SectionTitleItem(pedidos)(this) }
                item { OrdenesSummaryItem(pedidos) }
                if (showOrdenForm.value) {
                    item {
                        // Gets fichas.value so the new order can start from an exam;
                        // GuardarOrdenHandler receives the saving flag, the form error, the form
                        // toggle, the status line and localReloadKey.
                        NuevaOrdenTrabajoForm(
                            paciente, fichas.value, isSavingOrden.value, orderError,
                            onDismiss = CerrarFormularioOrden(showOrdenForm, orderError),
                            onGuardar = GuardarOrdenHandler(scope, context, token, isSavingOrden, orderError,
                                showOrdenForm, statusMessage, localReloadKey)
                        )
                    }
                } else if (lista.isNotEmpty()) {
                    item { ExpedienteAccion("Nueva orden", AbrirFormularioOrden(showOrdenForm, orderError)) }
                }
                if (lista.isEmpty() && !showOrdenForm.value) item { EmptyOrdersItem(showOrdenForm)(this) }
                // Orders stay listed while the form is open, below it.
                items(lista.size, key = OrdenKeySelector(OrdenIdSelector, lista),
                    contentType = OrdenContentTypeSelector(NullOrdenContentType, lista)) { index ->
                    OrdenItemContent(lista, ordenParaAbono, scope, context, token, statusMessage, localReloadKey)(this, index)
                }
                // The payment form is appended after the last order, not under the order it
                // belongs to.
                ordenParaAbono.value?.let { orden ->
                    item { RegistrarAbonoItem(orden, ordenParaAbono, scope, context, token, statusMessage, localReloadKey)(this) }
                }
            }
            else -> item { with(CertificadoItemContent(paciente, certSelectedIndex, fichas)) { Content() } }
        }
    }

    // Drawn outside the LazyColumn so it does not scroll with the list. Confirming clears
    // fichaAEliminar before launching the coroutine, so the dialog closes as soon as the deletion
    // starts.
    fichaAEliminar.value?.let { ficha ->
        AlertDialog(
            onDismissRequest = { fichaAEliminar.value = null },
            title = { Text("Eliminar ficha") },
            text = { Text("¿Eliminar la ficha del ${ficha.fecha}? Esta acción no se puede deshacer.") },
            confirmButton = {
                TextButton(onClick = {
                    fichaAEliminar.value = null
                    scope.launch { eliminarFicha(context, token, ficha, statusMessage, fichas, localReloadKey) }
                }) { Text("Sí, eliminar", color = ExpRed) }
            },
            dismissButton = { TextButton(onClick = { fichaAEliminar.value = null }) { Text("Cancelar") } }
        )
    }
}

/**
 * Live refresh of the record: at most one reload each 1.5 s, from the server, keeping the certificate's
 * chosen exam inside the new list.
 */
internal suspend fun refreshExpedienteRealtime(
    context: Context,
    token: String,
    paciente: Paciente,
    lastRealtimeRefreshAt: MutableState<Long>,
    fichas: MutableState<List<FichaOptometrica>>,
    pedidos: MutableState<List<OrdenTrabajo>>,
    error: MutableState<String?>,
    certSelectedIndex: MutableIntState,
    statusMessage: MutableState<String?>,
) {
    val now = System.currentTimeMillis()
    // Throttle: with the last reload at 10000 ms, an event at 11000 (gap 1000) returns at once and
    // one at 11600 (gap 1600) reloads. Skipped events are not queued, so a change inside the
    // window appears only with a later event or load.
    if (now - lastRealtimeRefreshAt.value < 1500) return
    // Stamped before the fetch, so a failing fetch also opens a new 1.5 s window.
    lastRealtimeRefreshAt.value = now
    try {
        // Passes true where the keyed load passes false.
        val data = OpticaRepository.fetchExpedientePaciente(context, token, true, paciente.doc)
        fichas.value = data.fichas
        pedidos.value = data.pedidos
        // Clamp example: index 4 with three exams (lastIndex 2) becomes 2; with no exams lastIndex
        // is -1, maxOf gives 0 and the index becomes 0.
        certSelectedIndex.intValue = certSelectedIndex.intValue.coerceIn(0, maxOf(0, data.fichas.lastIndex))
        error.value = null
    } catch (e: Exception) {
        // isLoading is left alone here, so a live refresh never shows the loading card.
        error.value = e.message ?: "No se pudo actualizar el expediente."
    }
}

/**
 * Common frame for the cards on this screen; callers place their rows in its ColumnScope content.
 */
@Composable
private fun ExpedienteCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = OpticaThemeRuntime.card),
        modifier = Modifier.fillMaxWidth()
    ) { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content) }
}

/**
 * Skips blank values entirely, so optional patient, exam and order fields disappear instead of
 * showing an empty label.
 */
@Composable
private fun ExpedienteDato(label: String, value: String) {
    if (value.isNotBlank()) Text("$label: $value", color = OpticaThemeRuntime.text, fontSize = 14.sp)
}

/**
 * enabled defaults to true; in this file only the order form passes it, set false while saving.
 */
@Composable
private fun ExpedienteAccion(label: String, onClick: () -> Unit, enabled: Boolean = true) {
    Button(
        onClick = onClick, enabled = enabled, shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = ExpBlue, contentColor = Color.White)
    ) { Text(label, fontWeight = FontWeight.Bold) }
}

/**
 * statusBarsPadding keeps the back button below the system status bar, since this row is the first
 * list item.
 */
@Composable
fun ExpedienteHeader(paciente: Paciente, onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth().statusBarsPadding(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "Volver", tint = ExpBlue) }
        Column {
            Text("Expediente optométrico", fontWeight = FontWeight.Bold, fontSize = 22.sp, color = OpticaThemeRuntime.text)
            Text(paciente.nombre, color = OpticaThemeRuntime.sub)
        }
    }
}

/**
 * Only the name always shows; every other line relies on ExpedienteDato to vanish when blank.
 */
@Composable
fun PatientInfoCard(paciente: Paciente) = ExpedienteCard {
    Text(paciente.nombre, fontWeight = FontWeight.Bold, fontSize = 18.sp, color = OpticaThemeRuntime.text)
    ExpedienteDato("Documento", paciente.doc)
    ExpedienteDato("Ocupación", paciente.ocupacion)
    ExpedienteDato("Teléfono", paciente.tel)
    ExpedienteDato("Correo", paciente.mail)
    ExpedienteDato("Última visita", paciente.visita)
}

/**
 * Treats the first exam as the latest, so the date and diagnosis shown depend on the order the
 * list arrives in. The pending balance adds every order's saldo: orders owing 50 and 0 give 50.
 */
@Composable
fun ExpedienteOverviewCard(paciente: Paciente, fichas: List<FichaOptometrica>, pedidos: List<OrdenTrabajo>) = ExpedienteCard {
    Text("Resumen", fontWeight = FontWeight.Bold, color = ExpBlue)
    Text("${fichas.size} ficha(s) · ${pedidos.size} orden(es)", color = OpticaThemeRuntime.text)
    ExpedienteDato("Último examen", fichas.firstOrNull()?.fecha.orEmpty())
    ExpedienteDato("Último diagnóstico", fichas.firstOrNull()?.diag.orEmpty())
    Text("Saldo pendiente: ${moneyApp(pedidos.sumOf { it.saldo })}", color = OpticaThemeRuntime.text)
}

/**
 * Titles are indexed 0 to 2, and onSelect receives that index, which the screen's when maps to
 * content.
 */
@Composable
fun ExpedienteTabs(selected: Int, onSelect: (Int) -> Unit) {
    TabRow(selectedTabIndex = selected, containerColor = OpticaThemeRuntime.card) {
        listOf("Historial", "Órdenes", "Certificado").forEachIndexed { index, title ->
            Tab(selected = selected == index, onClick = { onSelect(index) }, text = { Text(title) })
        }
    }
}

@Composable
fun ExpedienteStatusCard(msg: String) = ExpedienteCard {
    Text(msg, color = OpticaThemeRuntime.text, fontWeight = FontWeight.SemiBold)
}

@Composable
fun SectionTitle(title: String, subtitle: String) {
    Column(Modifier.padding(top = 4.dp)) {
        Text(title, fontWeight = FontWeight.Bold, fontSize = 18.sp, color = OpticaThemeRuntime.text)
        Text(subtitle, color = OpticaThemeRuntime.sub, fontSize = 13.sp)
    }
}

/**
 * The retry button only calls onRetry; the reload is up to the caller.
 */
@Composable
fun ErrorBox(message: String, onRetry: () -> Unit) = ExpedienteCard {
    Text(message, color = ExpRed, fontWeight = FontWeight.Bold)
    TextButton(onClick = onRetry) { Text("Reintentar") }
}

@Composable
fun EmptyHistoryCard(onNuevaFicha: () -> Unit) = ExpedienteCard {
    Text("Este paciente aún no tiene fichas optométricas.", color = OpticaThemeRuntime.sub)
    ExpedienteAccion("Nueva ficha", onNuevaFicha)
}

/**
 * The OD and OI lines join only non-blank values, in sph, cyl, eje, add order. With sph -1.25,
 * blank cyl and eje, and add +1.00 the line reads OD: -1.25 +1.00; four blanks hide the line.
 */
@Composable
fun FichaHistoryCard(ficha: FichaOptometrica, onEditar: () -> Unit, onEliminar: () -> Unit) = ExpedienteCard {
    Text("Ficha del ${ficha.fecha}", fontWeight = FontWeight.Bold, color = OpticaThemeRuntime.text)
    ExpedienteDato("Motivo", ficha.motivo)
    ExpedienteDato("Diagnóstico", ficha.diag)
    ExpedienteDato("OD", listOf(ficha.od.sph, ficha.od.cyl, ficha.od.eje, ficha.od.add).filter { it.isNotBlank() }.joinToString(" "))
    ExpedienteDato("OI", listOf(ficha.oi.sph, ficha.oi.cyl, ficha.oi.eje, ficha.oi.add).filter { it.isNotBlank() }.joinToString(" "))
    ExpedienteDato("DP", ficha.dp)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = onEditar) { Text("Editar") }
        TextButton(onClick = onEliminar) { Text("Eliminar", color = ExpRed) }
    }
}

@Composable
fun EmptyOrdersCard(onCrear: () -> Unit) = ExpedienteCard {
    Text("Este paciente no tiene órdenes de trabajo.", color = OpticaThemeRuntime.sub)
    ExpedienteAccion("Crear orden", onCrear)
}

/**
 * Totals over all listed orders. Abonado plus Por cobrar matches Total when each order keeps saldo
 * equal to total minus abono, which is how NuevaOrdenTrabajoForm builds new orders.
 */
@Composable
fun OrdenesSummaryCard(pedidos: List<OrdenTrabajo>) = ExpedienteCard {
    Text("Total: ${moneyApp(pedidos.sumOf { it.total })}", color = OpticaThemeRuntime.text)
    Text("Abonado: ${moneyApp(pedidos.sumOf { it.abono })}", color = ExpGreen)
    Text("Por cobrar: ${moneyApp(pedidos.sumOf { it.saldo })}", color = ExpRed)
}

@Composable
fun OrdenTrabajoCard(orden: OrdenTrabajo, onAbonar: () -> Unit, onCambiarEstado: () -> Unit) = ExpedienteCard {
    Text("Orden ${orden.id}", fontWeight = FontWeight.Bold, color = OpticaThemeRuntime.text)
    Text("Estado: ${orden.estado}", color = ExpBlue, fontWeight = FontWeight.SemiBold)
    ExpedienteDato("Fecha", orden.fecha)
    ExpedienteDato("Entrega", orden.fechaEntrega)
    ExpedienteDato("Laboratorio", orden.lab)
    ExpedienteDato("Lentes", with(orden.lentesParam) { listOf(diseno, material, armazon, cristales) }
        .filter { it.isNotBlank() }.joinToString(" · "))
    Text("Total ${moneyApp(orden.total)} · Abonado ${moneyApp(orden.abono)}", color = OpticaThemeRuntime.text)
    Text("Saldo: ${moneyApp(orden.saldo)}", color = if (orden.saldo > 0) ExpRed else ExpGreen, fontWeight = FontWeight.Bold)
    // One small line per payment; the note is added with its separator only when it is not blank.
    orden.pagos.forEach { pago ->
        Text("${pago.fecha} · ${moneyApp(pago.monto)} · ${pago.metodo}${pago.nota.let { if (it.isBlank()) "" else " · $it" }}",
            color = OpticaThemeRuntime.sub, fontSize = 12.sp)
    }
    // A payment needs a positive balance, and the state button is disabled when
    // siguienteEstadoPedido returns the current state.
    val siguiente = siguienteEstadoPedido(orden.estado)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = onAbonar, enabled = orden.saldo > 0) { Text("Registrar abono") }
        TextButton(onClick = onCambiarEstado, enabled = siguiente != orden.estado) { Text("Pasar a $siguiente") }
    }
}

/**
 * Field states are keyed on orden.id, so opening the form for another order starts its fields
 * afresh instead of carrying over the previous order's input.
 */
@Composable
fun RegistrarAbonoInlineForm(orden: OrdenTrabajo, onDismiss: () -> Unit, onSubmit: (Double, String, String) -> Unit) {
    val monto = remember(orden.id) { RegistrarAbonoMontoState() }
    val metodo = remember(orden.id) { mutableStateOf("Efectivo") }
    val nota = remember(orden.id) { RegistrarAbonoNotaState() }
    val error = remember(orden.id) { mutableStateOf("") }
    ExpedienteCard {
        Text("Registrar abono · Orden ${orden.id}", fontWeight = FontWeight.Bold, color = OpticaThemeRuntime.text)
        Text("Saldo pendiente ${moneyApp(orden.saldo)}", color = OpticaThemeRuntime.sub)
        OutlinedTextField(monto.value, { monto.value = it }, label = { Text("Monto del abono") }, singleLine = true)
        OutlinedTextField(metodo.value, { metodo.value = it }, label = { Text("Método de pago") }, singleLine = true)
        OutlinedTextField(nota.value, { nota.value = it }, label = { Text("Nota") })
        if (error.value.isNotBlank()) RegistrarAbonoErrorText(error)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onDismiss) { Text("Cancelar") }
            ExpedienteAccion("Guardar abono", {
                // An amount that does not parse is passed on as 0.0, together with the form's
                // error state, to RegistrarAbonoSaveAction.
                RegistrarAbonoSaveAction(montoDe(monto.value) ?: 0.0, orden, onSubmit, error, metodo, nota)()
            })
        }
    }
}

/**
 * Accepts a comma as decimal mark: 12,5 gives 12.5, while 1.234,50 becomes 1.234.50 and gives
 * null, as does blank text.
 */
private fun montoDe(text: String): Double? = text.trim().replace(",", ".").toDoubleOrNull()

/**
 * The new work order: checked as a user types it (diagnosis, delivery date and a valid total; the
 * initial payment between 0 and the total), then handed to [onGuardar], which saves it with its initial
 * payment. The diagnosis and the lenses start from the chosen exam.
 */
@Composable
fun NuevaOrdenTrabajoForm(
    paciente: Paciente,
    fichas: List<FichaOptometrica>,
    isSaving: Boolean,
    orderError: MutableState<String?>,
    onDismiss: () -> Unit,
    onGuardar: (OrdenTrabajo) -> Unit,
) {
    // Starts at the first exam; remember has no key, so later changes to fichas do not reseed the
    // choice or the fields.
    val ficha = remember { mutableStateOf(fichas.firstOrNull()) }
    // Ten text states by position: 0 diagnosis, 1 delivery date, 2 laboratory, 3 design, 4
    // material, 5 frame, 6 lenses, 7 total, 8 initial payment, 9 payment method. Only 0, 3 and 4
    // start from the exam, and 9 starts as Efectivo.
    val campos = remember {
        listOf(ficha.value?.diag.orEmpty(), "", "", ficha.value?.diseno.orEmpty(), ficha.value?.material.orEmpty(),
            "", "", "", "", "Efectivo").map { mutableStateOf(it) }
    }
    // List destructuring reaches only the first five components, so the rest are taken by index.
    val (diagnostico, fechaEntrega, lab, diseno, material) = campos
    val armazon = campos[5]; val cristales = campos[6]; val total = campos[7]; val abono = campos[8]; val pago = campos[9]
    ExpedienteCard {
        Text("Nueva orden de trabajo", fontWeight = FontWeight.Bold, fontSize = 17.sp, color = ExpBlue)
        if (fichas.isNotEmpty()) {
            Text("Ficha de origen", color = OpticaThemeRuntime.sub, fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only the first three exams get a chip. Choosing one overwrites diagnosis, design
                // and material, discarding edits made to those fields.
                fichas.take(3).forEach { f ->
                    FilterChip(selected = ficha.value?.id == f.id, onClick = {
                        ficha.value = f
                        diagnostico.value = f.diag; diseno.value = f.diseno; material.value = f.material
                    }, label = { Text(f.fecha) })
                }
            }
        }
        // Pairs each label with its state; every field is single-line and full width.
        listOf("Diagnóstico" to diagnostico, "Fecha de entrega" to fechaEntrega, "Laboratorio" to lab,
            "Diseño" to diseno, "Material" to material, "Armazón" to armazon, "Cristales / tratamientos" to cristales,
            "Total" to total, "Abono inicial" to abono, "Forma de pago" to pago).forEach { (label, state) ->
            OutlinedTextField(state.value, { state.value = it }, label = { Text(label) }, singleLine = true,
                modifier = Modifier.fillMaxWidth())
        }
        orderError.value?.let { Text(it, color = ExpRed, fontWeight = FontWeight.Bold) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onDismiss) { Text("Cancelar") }
            // While isSaving the button is disabled and relabelled, so it is not clickable during
            // a save.
            ExpedienteAccion(if (isSaving) "Guardando..." else "Guardar orden", enabled = !isSaving, onClick = {
                val totalValor = montoDe(total.value)
                val abonoValor = montoDe(abono.value) ?: 0.0
                when {
                    // Checked in order: a missing or unparsable total, a blank diagnosis or a
                    // blank delivery date fails first, then the payment range. A blank payment
                    // counts as 0; total 100 with payment 120 gives the message ending in 100.0.
                    totalValor == null || diagnostico.value.isBlank() || fechaEntrega.value.isBlank() ->
                        orderError.value = "Completa diagnóstico, fecha y total válidos antes de guardar."
                    // The range is inclusive: a payment equal to the total is accepted and leaves
                    // saldo 0, and 100 with 30 leaves 70. The id takes the last six digits of the
                    // current time in ms, and fichaIdx is -1 when no exam was chosen.
                    abonoValor < 0.0 || abonoValor > totalValor ->
                        orderError.value = "El anticipo inicial debe estar entre 0 y $totalValor."
                    else -> onGuardar(
                        OrdenTrabajo(
                            id = "ORD-${System.currentTimeMillis().toString().takeLast(6)}",
                            pacDoc = paciente.doc,
                            pacNombre = paciente.nombre,
                            fechaEntrega = fechaEntrega.value.trim(),
                            lab = lab.value.trim(),
                            total = totalValor,
                            abono = abonoValor,
                            saldo = totalValor - abonoValor,
                            pago = pago.value.trim().ifBlank { "Efectivo" },
                            lentesParam = LentesOrden(diseno.value.trim(), material.value.trim(), armazon.value.trim(), cristales.value.trim()),
                            fichaIdx = ficha.value?.sourceIndex ?: -1
                        )
                    )
                }
            })
        }
    }
}
