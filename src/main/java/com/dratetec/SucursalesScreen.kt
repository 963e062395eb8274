/*
 * Draws the branch list and its dialogs, holding all screen state in remembered Compose state
 * inside SucursalesScreen. A LaunchedEffect keyed on reloadKey loads everything through
 * cargarSucursalesPocketBase. Actions run in the screen's coroutine scope and receive the states
 * they update, including reloadKey; guardarDominioAction shows the pattern: a busy flag, the
 * shared actionMessage and actionIsError, closing its dialog, then bumping reloadKey. Nullable
 * selections double as dialog visibility, and showStaffManager swaps the list for
 * StaffManagerPanel while the dialogs are still composed above either view.
 */
package com.dratetec

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * The licence's branches, the first screen after login: enter one (onBranchSelected), create,
 * rename and delete them, manage staff access and log out (onBack after the local logout).
 */
@Composable
fun SucursalesScreen(onBack: () -> Unit, onBranchSelected: (Sucursal) -> Unit) {
    val context = LocalContext.current
    // The preferences object is remembered, but the token and email are read again on every
    // recomposition.
    val prefs = remember { context.getSharedPreferences("DrateTecSession", Context.MODE_PRIVATE) }
    val token = prefs.getString("pb_token", "").orEmpty()
    val userEmail = prefs.getString("session_email", "").orEmpty()
    val scope = rememberCoroutineScope()

    // Changing reloadKey restarts the load effect; each action receives it for that purpose.
    val reloadKey = remember { mutableIntStateOf(0) }
    val sucursales = remember { mutableStateOf(emptyList<Sucursal>()) }
    // Starts at 1 until the first load reports the licence's actual limit.
    val maxPermitidas = remember { mutableIntStateOf(1) }
    val licenseState = remember { mutableStateOf(LicenseAccessState()) }
    // The name and staff flag are seeded from the preferences, so the header and staff-dependent
    // items can render before the first load finishes.
    val displayName = remember { mutableStateOf(prefs.getString("session_name", "").orEmpty()) }
    val isStaff = remember { mutableStateOf(prefs.getString("auth_collection", "") == "app_staff") }
    val empleados = remember { mutableStateOf(emptyList<StaffMember>()) }
    // When non-null, holds a blocking message from getMobileLicenseCachedBlockingMessage,
    // refreshed at the start of each load.
    val mobileLicenseError = remember { mutableStateOf<String?>(null) }
    val actionMessage = remember { mutableStateOf("") }
    // Pairs with actionMessage: the message text, and whether it reports a failure.
    val actionIsError = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(true) }
    val loadedFromCache = remember { mutableStateOf(false) }

    val showCreateDialog = remember { mutableStateOf(false) }
    val isCreating = remember { mutableStateOf(false) }
    // For editing and deleting, a non-null selection both opens its dialog and names the target;
    // setting it back to null closes the dialog.
    val editingSucursal = remember { mutableStateOf<Sucursal?>(null) }
    val isEditingSucursal = remember { mutableStateOf(false) }
    val deletingSucursal = remember { mutableStateOf<Sucursal?>(null) }
    val isDeletingSucursal = remember { mutableStateOf(false) }
    val showStaffManager = remember { mutableStateOf(false) }
    val showCreateStaffDialog = remember { mutableStateOf(false) }
    val isCreatingStaff = remember { mutableStateOf(false) }
    val editingStaff = remember { mutableStateOf<StaffMember?>(null) }
    val isEditingStaff = remember { mutableStateOf(false) }
    val deletingStaff = remember { mutableStateOf<StaffMember?>(null) }
    val isDeletingStaff = remember { mutableStateOf(false) }
    val showDomainDialog = remember { mutableStateOf(false) }
    val isSavingDomain = remember { mutableStateOf(false) }

    // Runs on first composition and again on each reloadKey change; a newer key cancels a load
    // that is still running.
    LaunchedEffect(reloadKey.intValue) {
        isLoading.value = true
        mobileLicenseError.value = getMobileLicenseCachedBlockingMessage(context)
        // On failure, the earlier state values are kept and only errorMessage is set; the list
        // area then shows the error item in place of the branches.
        try {
            val result = cargarSucursalesPocketBase(context)
            sucursales.value = result.sucursales
            maxPermitidas.intValue = result.maxPermitidas
            licenseState.value = result.licenseState
            displayName.value = result.displayName
            isStaff.value = result.isStaff
            empleados.value = result.empleados
            loadedFromCache.value = result.loadedFromCache
            // Clearing the error on success lets the when below show the list again.
            errorMessage.value = ""
        } catch (e: Exception) {
            errorMessage.value = e.message ?: "No se pudieron cargar las sucursales."
        }
        // Reached on both paths, because the catch completes normally.
        isLoading.value = false
    }
    // Dialogs show a failed action's message themselves, as it happens behind them.
    val dialogError = if (actionIsError.value) actionMessage.value else ""

    // The staff manager replaces the whole list rather than overlaying it; the dialogs further
    // down are composed after whichever view is shown.
    if (showStaffManager.value) {
        StaffManagerPanel(
            sucursales.value, empleados.value, licenseState.value.corporateDomain, actionMessage, actionIsError,
            onClose = { showStaffManager.value = false },
            onEditDomain = { showDomainDialog.value = true },
            onAddStaff = { showCreateStaffDialog.value = true },
            onEditStaff = { editingStaff.value = it },
            onDeleteStaff = { deletingStaff.value = it }
        )
    } else {
        LazyColumn(
            modifier = Modifier.fillMaxSize().background(sucBg).statusBarsPadding(),
            contentPadding = PaddingValues(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                Text("Sucursales", color = SucText, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
                // The offline suffix appears whenever the branch list came from the cache.
                SucLine(displayName.value + if (loadedFromCache.value) " · sin conexión, datos guardados" else "")
            }
            // Each ...Item call returns a function that is applied to the LazyItemScope; the
            // mobile licence alert is added only when a message exists.
            if (mobileLicenseError.value != null) item { MobileLicenseAlertItem(mobileLicenseError)(this) }
            item { LicenseAlertItem(licenseState)(this) }
            item {
                LicenseControlPanelItem(
                    context, reloadKey, mobileLicenseError, actionMessage, actionIsError, isStaff, sucursales,
                    maxPermitidas, licenseState, showCreateDialog, onBack
                )(this)
            }
            if (actionMessage.value.isNotBlank()) item { SucursalActionMessageItem(actionMessage, actionIsError)(this) }
            // Staff sessions never see the staff-access entry, matching the empty roster the
            // loader returns for them.
            if (!isStaff.value) item { StaffAccessItem(showStaffManager, empleados, licenseState)(this) }
            item { LimitAndHelpCardItem(reloadKey, isStaff, sucursales, maxPermitidas, licenseState)(this) }
            val lista = sucursales.value
            // Order matters: an error replaces everything else, and the spinner appears only while
            // loading with an empty list, so a reload keeps the existing branches on screen
            // instead of switching to a spinner.
            when {
                errorMessage.value.isNotBlank() -> item { SucursalErrorItem(reloadKey, errorMessage)(this) }
                isLoading.value && lista.isEmpty() -> item {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = SucBlue) }
                }
                lista.isEmpty() -> item { SucLine("No hay sucursales registradas para esta licencia.") }
                else -> items(lista.size, key = { SucursalItemKey(lista[it]) }) { index ->
                    SucursalItemContent(
                        lista, mobileLicenseError, actionMessage, actionIsError, isStaff, editingSucursal,
                        deletingSucursal, licenseState, context, onBranchSelected
                    )(this, index)
                }
            }
        }
    }

    // The dialogs come after the list so they are composed after it; each one gets dialogError, so
    // a failure shows inside the open dialog.
    if (showCreateDialog.value) {
        CreateSucursalDialog(isCreating.value, dialogError, onDismiss = { showCreateDialog.value = false }) { nombre ->
            scope.launch {
                crearSucursalAction(
                    token, nombre, userEmail, isCreating, actionMessage, actionIsError, licenseState, prefs,
                    displayName, showCreateDialog, reloadKey
                )
            }
        }
    }
    editingSucursal.value?.let { sucursal ->
        EditSucursalDialog(sucursal, isEditingSucursal.value, dialogError, onDismiss = { editingSucursal.value = null }) { nombre ->
            scope.launch {
                editarSucursalAction(
                    token, sucursal, nombre, isEditingSucursal, actionMessage, actionIsError, licenseState, prefs,
                    editingSucursal, reloadKey
                )
            }
        }
    }
    deletingSucursal.value?.let { sucursal ->
        DeleteSucursalDialog(sucursal, isDeletingSucursal.value, dialogError, onDismiss = { deletingSucursal.value = null }) {
            scope.launch {
                eliminarSucursalAction(token, sucursal, isDeletingSucursal, actionMessage, actionIsError, deletingSucursal, reloadKey)
            }
        }
    }
    // DomainConfigDialog gets no error text, because guardarDominioAction closes it whatever the
    // result and reports through actionMessage on the screen.
    if (showDomainDialog.value) {
        DomainConfigDialog(licenseState.value.corporateDomain, isSavingDomain.value, onDismiss = { showDomainDialog.value = false }) { dominio ->
            scope.launch { guardarDominioAction(context, dominio, isSavingDomain, actionMessage, actionIsError, showDomainDialog, reloadKey) }
        }
    }
    if (showCreateStaffDialog.value) {
        CreateStaffDialog(
            sucursales.value, licenseState.value.corporateDomain, isCreatingStaff.value, dialogError,
            onDismiss = { showCreateStaffDialog.value = false }
        ) { nombre, usuario, rol, sucursal, password, pin ->
            scope.launch {
                crearStaffAction(
                    token, nombre, usuario, rol, sucursal, password, pin, isCreatingStaff, actionMessage, actionIsError,
                    licenseState, prefs, showCreateStaffDialog, reloadKey
                )
            }
        }
    }
    editingStaff.value?.let { staff ->
        EditStaffDialog(staff, sucursales.value, isEditingStaff.value, dialogError, onDismiss = { editingStaff.value = null }) {
                nombre, usuario, rol, sucursal, oldPassword, newPassword, pin ->
            scope.launch {
                editarStaffAction(
                    token, staff, nombre, usuario, rol, sucursal, oldPassword, newPassword, pin, isEditingStaff,
                    actionMessage, actionIsError, licenseState, editingStaff, reloadKey
                )
            }
        }
    }
    // The dialog hands back the administrator password, which goes to eliminarStaffAction along
    // with the session email.
    deletingStaff.value?.let { staff ->
        DeleteStaffDialog(staff, isDeletingStaff.value, dialogError, onDismiss = { deletingStaff.value = null }) { adminPassword ->
            scope.launch {
                eliminarStaffAction(
                    token, userEmail, adminPassword, staff, isDeletingStaff, actionMessage, actionIsError, deletingStaff, reloadKey
                )
            }
        }
    }
}

/** Saves the corporate domain; the dialog closes once the domain is kept (locally at least). */
private suspend fun guardarDominioAction(
    context: Context,
    dominio: String,
    isSaving: MutableState<Boolean>,
    actionMessage: MutableState<String>,
    actionIsError: MutableState<Boolean>,
    showDomainDialog: MutableState<Boolean>,
    reloadKey: MutableIntState
) {
    // isSaving covers only the network call, so the dialog's busy state ends before the message is
    // set.
    isSaving.value = true
    val result = guardarDominioSucursales(context, dominio)
    isSaving.value = false
    actionMessage.value = result.message
    actionIsError.value = !result.ok
    // The dialog closes and the screen reloads whether or not the save succeeded; a failure is
    // reported through actionMessage with actionIsError set.
    showDomainDialog.value = false
    // The reload brings the domain back through the licence record or the cached domain.
    reloadKey.intValue++
}

/** The staff manager StaffAccessItem opens: corporate domain, add, and each account's edit and delete. */
@Composable
private fun StaffManagerPanel(
    sucursales: List<Sucursal>,
    empleados: List<StaffMember>,
    corporateDomain: String,
    actionMessage: MutableState<String>,
    actionIsError: MutableState<Boolean>,
    onClose: () -> Unit,
    onEditDomain: () -> Unit,
    onAddStaff: () -> Unit,
    onEditStaff: (StaffMember) -> Unit,
    onDeleteStaff: (StaffMember) -> Unit
) {
    // Uses the same background, padding and spacing as the branch list, so switching between the
    // two keeps the layout.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(sucBg).statusBarsPadding(),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Personal", Modifier.weight(1f), color = SucText, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
                TextButton(onClick = onClose) { Text("Cerrar", color = SucBlue) }
            }
        }
        if (actionMessage.value.isNotBlank()) item { SucursalActionMessageItem(actionMessage, actionIsError)(this) }
        // DomainStatusItem and AddStaffButtonItem return values that are invoked with the
        // LazyItemScope as receiver, hence the with block.
        item { with(DomainStatusItem(corporateDomain, onEditDomain)) { invoke() } }
        item { with(AddStaffButtonItem(sucursales, onAddStaff)) { invoke() } }
        // Rows are keyed by account id, so each row keeps its identity across reloads that reorder
        // or remove accounts.
        items(empleados, key = { it.id }) { staff ->
            SucCard {
                SucTitle(staff.staffName)
                SucLine(staff.email)
                // Role and assigned branch name share one line; inactive accounts are still
                // listed, with a suffix.
                SucLine("${staff.role} · ${staff.sucursalId}" + if (staff.isActive) "" else " · inactivo")
                Row {
                    TextButton(onClick = { onEditStaff(staff) }) { Text("Editar", color = SucBlue) }
                    Spacer(Modifier.padding(4.dp))
                    // Delete only reports the selection upward; confirmation and the password
                    // check happen in the screen's dialog.
                    TextButton(onClick = { onDeleteStaff(staff) }) { Text("Eliminar", color = SucRed) }
                }
            }
        }
    }
}
