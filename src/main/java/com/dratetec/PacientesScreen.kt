package com.dratetec

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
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

/**
 * The selected branch's patient directory: summary, search, the list (loading, error, empty or the
 * cards), live refresh from the branch's record, deleting after a confirmation, and the entry to a
 * new patient.
 */
@Composable
fun PacientesScreen(
    onBackFromPacientes: () -> Unit,
    onNuevoPaciente: () -> Unit = PacientesScreenNoOp,
    onPacienteSeleccionado: (Paciente) -> Unit = PacienteClickNoOp
) {
    val context = LocalContext.current
    val session = remember { context.getSharedPreferences("DrateTecSession", Context.MODE_PRIVATE) }
    val token = remember { session.getString("pb_token", "").orEmpty() }
    val activeSucursalId = remember { session.getString("active_sucursal_id", "").orEmpty() }
    val workspaceId = remember { OpticaRepository.workspaceRef(context).workspaceId }
    val internetDisponible = rememberOpticaInternetDisponible()
    val scope = rememberCoroutineScope()
    val uiState = remember { mutableStateOf<PacientesUiState>(PacientesUiState.Loading) }
    val downloadMessage = remember { mutableStateOf("Cargando pacientes...") }
    val reloadKey = remember { mutableStateOf(0) }
    val searchQuery = remember { mutableStateOf("") }
    val pendingSync = remember { mutableStateOf(false) }
    val lastSaveMessage = remember { mutableStateOf("") }
    val isSyncingNow = remember { mutableStateOf(false) }
    val pacienteAEliminar = remember { mutableStateOf<Paciente?>(null) }
    val lastRealtimeRefreshAt = remember { mutableStateOf(0L) }
    val showNuevoDialog = remember { mutableStateOf(false) }
    val pacientes = (uiState.value as? PacientesUiState.Success)?.pacientes.orEmpty()
    val listaFiltrada = remember {
        derivedStateOf {
            val query = searchQuery.value.trim()
            val lista = (uiState.value as? PacientesUiState.Success)?.pacientes.orEmpty()
            if (query.isBlank()) lista else lista.filter { p ->
                listOf(p.doc, p.nombre, p.ocupacion, p.tel, p.mail).any { it.contains(query, ignoreCase = true) }
            }
        }
    }

    LaunchedEffect(reloadKey.value) {
        uiState.value = PacientesUiState.Loading
        downloadMessage.value = "Descargando pacientes de la sucursal..."
        uiState.value = try {
            PacientesUiState.Success(fetchPacientes(context, token, true))
        } catch (e: Exception) {
            PacientesUiState.Error(e.message ?: "No se pudieron cargar los pacientes.")
        }
        pendingSync.value = isPacientesPendingSync(context)
        if (pendingSync.value) {
            lastSaveMessage.value = "Hay cambios de pacientes pendientes de sincronizar."
            // The monitor's own value: the composed one may predate its first reading.
            syncPacientesAutomatico(
                token, context, OpticaNetworkMonitor.isOnline.value, scope, isSyncingNow, pendingSync,
                lastSaveMessage, uiState, false
            )
        }
    }

    // Live refresh: changes to this branch's record reload the list; leaving disconnects. The
    // launcher keeps the connectivity it was built with, so a change of it rebuilds both.
    val refresh = remember(internetDisponible) {
        RealtimeRefreshLauncher(
            scope, context, lastRealtimeRefreshAt, token, internetDisponible, isSyncingNow, pendingSync,
            lastSaveMessage, uiState
        )
    }
    DisposableEffect(token, workspaceId, refresh) {
        if (token.isBlank() || workspaceId.isBlank()) return@DisposableEffect onDispose { }
        val client = PocketBaseRealtimeClient(
            ServerSettings.backendUrl, token, listOf("app_workspace/$workspaceId"),
            onEvent = refresh, onStatus = RealtimeStatusLogger
        )
        client.connect()
        RealtimeDisconnectEffect(client)
    }

    // The opener's licence gate decides; the new patient form is the flow's own screen.
    LaunchedEffect(showNuevoDialog.value) {
        if (showNuevoDialog.value) {
            showNuevoDialog.value = false
            onNuevoPaciente()
        }
    }

    pacienteAEliminar.value?.let { paciente ->
        AlertDialog(
            onDismissRequest = { pacienteAEliminar.value = null },
            title = { Text("Eliminar paciente") },
            text = { Text("¿Eliminar a ${paciente.nombre} (${paciente.doc}) de los pacientes de esta sucursal?") },
            confirmButton = {
                TextButton(onClick = {
                    pacienteAEliminar.value = null
                    scope.launch {
                        if (eliminarPaciente(context, paciente)) {
                            uiState.value = PacientesUiState.Success(pacientes - paciente)
                            pendingSync.value = true
                            lastSaveMessage.value = "Paciente eliminado en este dispositivo."
                            syncPacientesAutomatico(
                                token, context, internetDisponible, scope, isSyncingNow, pendingSync,
                                lastSaveMessage, uiState, false
                            )
                        } else {
                            lastSaveMessage.value = "No se pudo eliminar el paciente."
                        }
                    }
                }) { Text("Eliminar") }
            },
            dismissButton = { TextButton(onClick = { pacienteAEliminar.value = null }) { Text("Cancelar") } }
        )
    }

    Scaffold(
        containerColor = OpticaThemeRuntime.bg,
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = remember { OpenNuevoPacienteDialogAction(context, showNuevoDialog) },
                icon = { Icon(Icons.Default.PersonAdd, contentDescription = null) },
                text = { Text("Nuevo paciente") }
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 18.dp)) {
            ModuleHeader("Pacientes", "Directorio de la sucursal", pacientes.size.toString(), onBackFromPacientes)
            OutlinedTextField(
                value = searchQuery.value,
                onValueChange = remember { SearchQueryChangeAction(searchQuery) },
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                placeholder = { Text("Buscar por nombre, documento, ocupación, teléfono o correo") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                trailingIcon = {
                    if (searchQuery.value.isNotEmpty()) {
                        IconButton(onClick = remember { ClearSearchQueryAction(searchQuery) }) {
                            Icon(Icons.Default.Clear, contentDescription = "Limpiar búsqueda")
                        }
                    }
                },
                singleLine = true,
                shape = RoundedCornerShape(18.dp)
            )
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(top = 6.dp, bottom = 96.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                content = PacientesLazyColumnContent(
                    pacientes, activeSucursalId, listaFiltrada, searchQuery, pendingSync, lastSaveMessage,
                    isSyncingNow, token, context, internetDisponible, scope, uiState, downloadMessage, reloadKey,
                    onPacienteSeleccionado, pacienteAEliminar
                )
            )
        }
    }
}

@Composable
internal fun SummaryHeroCard(total: Int, filtrados: Int, query: String, sucursalId: String, pending: Boolean) {
    Surface(shape = RoundedCornerShape(22.dp), color = OpticaThemeRuntime.blueSoft, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text("$total paciente(s) registrados", color = OpticaThemeRuntime.text, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            if (sucursalId.isNotBlank()) Text("Sucursal $sucursalId", color = OpticaThemeRuntime.sub, fontSize = 13.sp)
            if (query.isNotBlank()) Text("$filtrados coinciden con \"$query\"", color = OpticaThemeRuntime.sub, fontSize = 13.sp)
            if (pending) Text("Cambios pendientes de sincronizar", color = Color(0xFFB45309), fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
internal fun LoadingBlock(message: String) {
    Row(Modifier.fillMaxWidth().padding(24.dp), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 3.dp)
        Spacer(Modifier.width(12.dp))
        Text(message, color = OpticaThemeRuntime.sub)
    }
}

@Composable
internal fun EmptyBlock(query: String) {
    Text(
        if (query.isBlank()) "No hay pacientes registrados en esta sucursal." else "Sin resultados para \"$query\".",
        color = OpticaThemeRuntime.sub,
        modifier = Modifier.fillMaxWidth().padding(24.dp)
    )
}

@Composable
internal fun ApplePacienteCard(paciente: Paciente, onClick: () -> Unit, onDeleteClick: () -> Unit) {
    Surface(onClick = onClick, shape = RoundedCornerShape(20.dp), color = OpticaThemeRuntime.card, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Surface(shape = CircleShape, color = OpticaThemeRuntime.blueSoft, modifier = Modifier.size(44.dp)) {
                Box(contentAlignment = Alignment.Center) {
                    Text(paciente.nombre.take(1).uppercase(), color = Color(0xFF007AFF), fontWeight = FontWeight.Bold, fontSize = 18.sp)
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(paciente.nombre, color = OpticaThemeRuntime.text, fontWeight = FontWeight.Bold)
                Text("${paciente.doc} · ${paciente.ocupacion}", color = OpticaThemeRuntime.sub, fontSize = 12.sp)
                Text("${paciente.tel} · ${paciente.mail}", color = OpticaThemeRuntime.sub, fontSize = 12.sp)
                Text("Última visita: ${paciente.visita}", color = OpticaThemeRuntime.muted, fontSize = 12.sp)
            }
            IconButton(onClick = onDeleteClick) {
                Icon(Icons.Default.Delete, contentDescription = "Eliminar paciente", tint = Color(0xFFEF4444))
            }
        }
    }
}
