package com.dratetec

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Store
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.Group
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The entered branch's counts from its workspace record on the server. Offline, the counts last
 * downloaded on this device, marked as local. Pending changes are handed to the background sync.
 */
suspend fun fetchActiveDashboardWorkspace(context: Context, token: String): DashboardWorkspaceInfo = withContext(Dispatchers.IO) {
    val ref = OpticaRepository.workspaceRef(context)
    val pending = OpticaRepository.hasPending(context, ref)
    if (pending) OpticaRepository.scheduleBackgroundSync(context, token)
    val message = OpticaSyncStatusStore.mensaje(context)
    val cache = context.getSharedPreferences("DrateTecWorkspaceCache", Context.MODE_PRIVATE)
    val scope = if (ref.licenseKey.isNotBlank() && ref.sucursalId.isNotBlank()) "${ref.licenseKey}_${ref.sucursalId}" else ref.workspaceId
    val cacheKey = "dashboard_info_$scope"
    val record = OpticaRepository.fetchWorkspace(context, token)?.recordJson
    if (record == null) {
        val saved = try { JSONObject(cache.getString(cacheKey, "").orEmpty()) } catch (_: Exception) { JSONObject() }
        return@withContext DashboardWorkspaceInfo(
            workspaceId = ref.workspaceId,
            sucursalId = ref.sucursalId,
            clientName = ref.clientName,
            pacientes = saved.optInt("pacientes"),
            citas = saved.optInt("citas"),
            inventario = saved.optInt("inventario"),
            cajaDiaria = saved.optDouble("cajaDiaria", 0.0),
            online = false,
            loadedFromLocal = true,
            pendingSync = pending,
            syncMessage = message
        )
    }
    // Today's cash: today's income less today's expenses (expenses count as absolute values).
    val today = todayShort()
    val transacciones = OpticaRepository.jsonArray(record, "transacciones")
    val caja = (0 until transacciones.length()).mapNotNull { transacciones.optJSONObject(it) }
        .filter { it.optString("fecha") == today }
        .sumOf {
            when (it.optString("tipo")) {
                "Ingreso" -> it.optDouble("monto", 0.0)
                "Egreso" -> -kotlin.math.abs(it.optDouble("monto", 0.0))
                else -> 0.0
            }
        }
    val info = DashboardWorkspaceInfo(
        workspaceId = record.optString("id"),
        sucursalId = record.optString("sucursal_id"),
        clientName = record.optString("client_name"),
        pacientes = OpticaRepository.jsonArrayLengthFlexible(record, "pacientes"),
        citas = OpticaRepository.jsonArrayLengthFlexible(record, "citas"),
        inventario = OpticaRepository.jsonArrayLengthFlexible(record, "inventario"),
        cajaDiaria = caja,
        online = true,
        pendingSync = pending,
        syncMessage = message
    )
    cache.edit().putString(
        cacheKey,
        JSONObject().put("pacientes", info.pacientes).put("citas", info.citas)
            .put("inventario", info.inventario).put("cajaDiaria", info.cajaDiaria).toString()
    ).apply()
    info
}

/** Copies a loaded info into the dashboard's state; source says what loaded it ("inicio", "realtime"). */
fun applyDashboardInfo(
    activeInfo: MutableState<DashboardWorkspaceInfo>,
    patientCount: MutableIntState,
    appointmentCount: MutableIntState,
    inventoryCount: MutableIntState,
    cajaDiaria: MutableDoubleState,
    pendingSync: MutableState<Boolean>,
    syncMessage: MutableState<String>,
    lastSync: MutableState<String>,
    onlineState: MutableState<String>,
    cloudSyncEnabled: MutableState<Boolean>,
    info: DashboardWorkspaceInfo,
    source: String
) {
    activeInfo.value = info
    patientCount.intValue = info.pacientes
    appointmentCount.intValue = info.citas
    inventoryCount.intValue = info.inventario
    cajaDiaria.doubleValue = info.cajaDiaria
    pendingSync.value = info.pendingSync
    syncMessage.value = info.syncMessage
    onlineState.value = when {
        info.online -> "En línea"
        info.loadedFromLocal -> "Sin conexión · datos locales"
        else -> "Sin conexión"
    }
    cloudSyncEnabled.value = info.online
    if (info.online) lastSync.value = "${SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())} ($source)"
}

private class DashModule(val route: String, val label: String, val icon: ImageVector)

private val DASH_MODULES = listOf(
    DashModule("pacientes", "Pacientes", Icons.Default.Person),
    DashModule("citas", "Citas", Icons.Default.DateRange),
    DashModule("finanzas", "Finanzas", Icons.Default.AttachMoney),
    DashModule("inventario", "Inventario", Icons.Default.Inventory),
    DashModule("usuarios", "Usuarios", Icons.Default.Group),
    DashModule("herramientas", "Herramientas", Icons.Default.Build),
    DashModule("configuracion", "Configuración", Icons.Default.Settings),
    DashModule("actualizaciones", "Actualizaciones", Icons.Default.SystemUpdate)
)

@Composable
fun DashboardScreen(onNavigate: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val token = remember {
        mutableStateOf(context.getSharedPreferences("DrateTecSession", Context.MODE_PRIVATE).getString("pb_token", "").orEmpty())
    }
    val workspaceId = remember { OpticaRepository.workspaceRef(context).workspaceId }
    val activeInfo = remember { mutableStateOf(DashboardWorkspaceInfo()) }
    val patientCount = remember { mutableIntStateOf(0) }
    val appointmentCount = remember { mutableIntStateOf(0) }
    val inventoryCount = remember { mutableIntStateOf(0) }
    val cajaDiaria = remember { mutableDoubleStateOf(0.0) }
    val pendingSync = remember { mutableStateOf(false) }
    val syncMessage = remember { mutableStateOf("") }
    val lastSync = remember { mutableStateOf("") }
    val onlineState = remember { mutableStateOf("Cargando…") }
    val cloudSyncEnabled = remember { mutableStateOf(false) }
    val lastRealtimeRefreshAt = remember { mutableStateOf(0L) }
    val refresh = remember {
        DashboardRealtimeRefreshLauncher(
            scope, context, lastRealtimeRefreshAt, token, activeInfo, patientCount, appointmentCount,
            inventoryCount, cajaDiaria, pendingSync, syncMessage, lastSync, onlineState, cloudSyncEnabled
        )
    }

    LaunchedEffect(Unit) {
        // The modules' token-only repository calls use the application context bound here.
        OpticaRepository.attachContext(context)
        val info = fetchActiveDashboardWorkspace(context, token.value)
        applyDashboardInfo(
            activeInfo, patientCount, appointmentCount, inventoryCount, cajaDiaria, pendingSync,
            syncMessage, lastSync, onlineState, cloudSyncEnabled, info, "inicio"
        )
    }

    // Live refresh: changes to this branch's record on the server reload the counts.
    DisposableEffect(token.value, workspaceId) {
        if (token.value.isBlank() || workspaceId.isBlank()) return@DisposableEffect DashboardScreenEmptyDisposable()
        val client = PocketBaseRealtimeClient(
            ServerSettings.backendUrl, token.value, listOf("app_workspace/$workspaceId"),
            onEvent = refresh, onStatus = DashboardScreenRealtimeStatusLogger
        )
        client.connect()
        DashboardScreenRealtimeDisposable(client)
    }

    Scaffold(containerColor = OpticaThemeRuntime.bg) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(OpticaThemeRuntime.bg)
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(18.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(Modifier.size(44.dp), shape = CircleShape, color = OpticaThemeRuntime.card, shadowElevation = 2.dp) {
                    DashAction(Icons.Default.Store, "Cambiar sucursal") { onNavigate("sucursales") }
                }
                Spacer(Modifier.width(14.dp))
                Column {
                    Text("Panel", color = OpticaThemeRuntime.text, fontSize = 31.sp, fontWeight = FontWeight.Bold)
                    val info = activeInfo.value
                    Text(
                        listOf(info.clientName, info.sucursalId).filter { it.isNotBlank() }.joinToString(" · "),
                        color = OpticaThemeRuntime.muted, fontSize = 15.sp
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            Text(
                onlineState.value + if (lastSync.value.isNotBlank()) " · Última sincronización ${lastSync.value}" else "",
                color = OpticaThemeRuntime.muted, fontSize = 13.sp
            )
            if (pendingSync.value) {
                Text(
                    "Cambios pendientes de subida. ${syncMessage.value}".trim(),
                    color = OpticaThemeRuntime.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
                )
            }
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                DashCounter("Pacientes", patientCount.intValue.toString(), Modifier.weight(1f))
                DashCounter("Citas", appointmentCount.intValue.toString(), Modifier.weight(1f))
            }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                DashCounter("Inventario", inventoryCount.intValue.toString(), Modifier.weight(1f))
                DashCounter("Caja del día", String.format(Locale.US, "$%.2f", cajaDiaria.doubleValue), Modifier.weight(1f))
            }
            Spacer(Modifier.height(20.dp))
            Text("Módulos", color = OpticaThemeRuntime.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            DASH_MODULES.chunked(2).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    row.forEach { module ->
                        Card(
                            modifier = Modifier.weight(1f).padding(bottom = 10.dp),
                            shape = RoundedCornerShape(22.dp),
                            colors = CardDefaults.cardColors(containerColor = OpticaThemeRuntime.card),
                            elevation = CardDefaults.cardElevation(0.dp)
                        ) {
                            Row(
                                Modifier.clickable { onNavigate(module.route) }.padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Box(Modifier.size(44.dp)) { DashAction(module.icon, module.label) { onNavigate(module.route) } }
                                Spacer(Modifier.width(8.dp))
                                Text(
                                    module.label, color = OpticaThemeRuntime.text, fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun DashCounter(label: String, value: String, modifier: Modifier) {
    Card(
        modifier = modifier.semantics(mergeDescendants = true) {},
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = OpticaThemeRuntime.card),
        elevation = CardDefaults.cardElevation(0.dp)
    ) {
        Column(Modifier.fillMaxWidth().padding(14.dp)) {
            Text(label, color = OpticaThemeRuntime.muted, fontSize = 13.sp)
            Text(value, color = OpticaThemeRuntime.text, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        }
    }
}
