package com.dratetec

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The branch screen's palette: brand colours fixed, theme colours read on every access.
internal val SucBlue = Color(0xFF007AFF)

internal val sucSub: Color
    get() = OpticaThemeRuntime.sub

internal val SucText: Color
    get() = OpticaThemeRuntime.text

internal val sucBg: Color
    get() = OpticaThemeRuntime.bg

@Composable
internal fun SucCard(
    modifier: Modifier = Modifier,
    color: Color = OpticaThemeRuntime.card,
    content: @Composable ColumnScope.() -> Unit
) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = color)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}

@Composable
internal fun SucTitle(text: String, color: Color = SucText) =
    Text(text, color = color, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)

@Composable
internal fun SucLine(text: String, color: Color = sucSub) = Text(text, color = color, fontSize = 13.sp)

@Composable
fun PremiumSucursalCard(
    sucursal: Sucursal,
    canSelect: Boolean,
    canManage: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onSelect: () -> Unit
) {
    // The tap always reaches onSelect, whose checks say why a blocked branch can't be entered.
    SucCard(Modifier.clickable(onClick = onSelect)) {
        SucTitle(sucursal.sucursalId)
        SucLine(sucursal.clientName)
        if (sucursal.email.isNotBlank()) SucLine(sucursal.email)
        SucLine("Pacientes: ${sucursal.pacientesCount} · Caja de hoy: ${moneyApp(sucursal.cajaDiaria)}")
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (canManage) {
                TextButton(onClick = onEdit) { Text("Editar", color = SucBlue) }
                TextButton(onClick = onDelete) { Text("Eliminar", color = SucRed) }
            }
            Spacer(Modifier.weight(1f))
            Text(
                if (canSelect) "Entrar →" else "🔒 Bloqueada",
                color = if (canSelect) SucBlue else SucRed,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

@Composable
fun SucursalErrorCard(message: String, onRetry: () -> Unit) {
    SucCard(color = OpticaThemeRuntime.redSoft) {
        SucLine(message, SucRed)
        Button(onClick = onRetry, colors = ButtonDefaults.buttonColors(containerColor = SucRed)) { Text("Reintentar") }
    }
}

@Composable
fun ActionMessageCard(message: String, isError: Boolean, onDismiss: () -> Unit) {
    SucCard(color = if (isError) OpticaThemeRuntime.redSoft else OpticaThemeRuntime.greenSoft) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(message, Modifier.weight(1f), color = if (isError) SucRed else SucGreen, fontSize = 13.sp)
            TextButton(onClick = onDismiss) { Text("✕", color = sucSub) }
        }
    }
}

@Composable
fun MobileLicenseAlertCard(message: String) {
    SucCard(color = OpticaThemeRuntime.redSoft) {
        SucTitle("Licencia móvil bloqueada", SucRed)
        SucLine(message, SucRed)
    }
}

@Composable
fun LicenseAlertCard(state: LicenseAccessState) {
    val alerta = !state.licenciaActiva || state.bloqueoPorDeuda || state.deudaPendiente
    SucCard(color = if (alerta) OpticaThemeRuntime.amberSoft else OpticaThemeRuntime.greenSoft) {
        SucTitle("Licencia: ${state.statusLabel}", state.statusColor)
        SucLine(state.expiryLabel)
        if (!state.licenciaActiva) {
            SucLine("La licencia no está activa o no se pudo verificar: no se puede entrar a las sucursales.")
        }
        if (state.bloqueoMensaje.isNotBlank()) SucLine(state.bloqueoMensaje, SucRed)
        if (state.avisoPagoMensaje.isNotBlank()) SucLine(state.avisoPagoMensaje)
        if (state.deudaPendiente) {
            SucLine("Saldo pendiente: ${moneyApp(state.saldoPendiente)} · Fecha límite: ${state.fechaLimitePago.ifBlank { "—" }}")
        }
    }
}

@Composable
fun LicenseControlPanel(
    licenseState: LicenseAccessState,
    usadas: Int,
    maxPermitidas: Int,
    isStaff: Boolean,
    onRetryCheck: () -> Unit,
    onLogout: () -> Unit,
    onCreateSucursal: () -> Unit
) {
    SucCard {
        SucTitle("Panel de licencia")
        SucLine("Clave: ${licenseState.licenseKey.ifBlank { "—" }} · Tipo: ${licenseState.licenseType}")
        SucLine("Sucursales en uso: $usadas de $maxPermitidas")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onRetryCheck) { Text("Verificar", color = SucBlue) }
            OutlinedButton(onClick = onLogout) { Text("Cerrar sesión", color = SucRed) }
        }
        if (!isStaff) {
            Button(
                onClick = onCreateSucursal,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = SucBlue)
            ) { Text("Crear sucursal", fontWeight = FontWeight.Bold) }
        }
    }
}

@Composable
fun LimitAndHelpCard(isStaff: Boolean, usadas: Int, maxPermitidas: Int, licenseType: String, onReload: () -> Unit) {
    SucCard(color = OpticaThemeRuntime.blueSoft) {
        SucLine(
            if (isStaff) "Acceso de personal: solo ves la sucursal que tienes asignada."
            else "Plan $licenseType: $usadas de $maxPermitidas sucursal(es). Toca una sucursal para entrar."
        )
        TextButton(onClick = onReload) { Text("Actualizar lista", color = SucBlue) }
    }
}

@Composable
fun StaffAccessCard(staffCount: Int, corporateDomain: String, onOpen: () -> Unit) {
    SucCard {
        SucTitle("Personal y accesos")
        SucLine("$staffCount usuario(s) · Dominio: ${corporateDomain.ifBlank { "sin configurar" }}")
        Button(onClick = onOpen, colors = ButtonDefaults.buttonColors(containerColor = SucBlue)) { Text("Gestionar personal") }
    }
}

@Composable
fun DomainStatusCard(corporateDomain: String, onEditDomain: () -> Unit) {
    val configured = corporateDomain.isNotBlank()
    SucCard {
        SucTitle("Dominio corporativo")
        SucLine(if (configured) corporateDomain else "Sin configurar: el personal necesita un dominio propio (ej. @mioptica.com).")
        Button(onClick = onEditDomain, colors = ButtonDefaults.buttonColors(containerColor = SucBlue)) {
            with(DomainStatusButtonLabel(configured)) { invoke() }
        }
    }
}
