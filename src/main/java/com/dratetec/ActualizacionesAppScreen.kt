/*
 * Shows the app-update screen: it checks the server for a newer version, lays out what came back,
 * and offers to install it. When the screen first appears, a LaunchedEffect calls consultar. That
 * function launches a coroutine on the screen's scope, calls AppUpdater.checkNowForUi and copies
 * each field of the result into remembered state holders. Every card, status label and button
 * reads those holders, so each finished check redraws the whole screen. The checking flag drives
 * the spinner and disables the check button. The autoAbrioInstalador flag limits the automatic
 * install attempt to one per stay of the screen in composition.
 */
package com.dratetec

import android.os.Build
import android.widget.Toast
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.IOException
import kotlinx.coroutines.launch

/**
 * Entry composable for the update screen; onBack is wired to both the round arrow in the header
 * and the outlined "Volver" button at the bottom.
 */
@Composable
fun ActualizacionesAppScreen(
    onBack: () -> Unit
) {
    // The context is passed to every AppUpdater call and to the Toast, so all of them use the same
    // context.
    val ctx = LocalContext.current
    // consultar launches its checks on this scope, which Compose cancels when the screen leaves
    // composition, so an unfinished check stops with it.
    val scope = rememberCoroutineScope()
    val scroll = rememberScrollState()

    // True only between the start of consultar and the moment its result or IOException is
    // handled; the title, status row and check button all branch on it first.
    val checking = remember { mutableStateOf(false) }
    val mensaje = remember { mutableStateOf("Consultando estado de actualización...") }
    val tieneActualizacion = remember { mutableStateOf(false) }
    // A value of 0 means no server version is known; the status texts, the "Servidor" tile and the
    // install condition all test this value against 0.
    val latestCode = remember { mutableLongStateOf(0L) }
    val latestName = remember { mutableStateOf("") }
    val latestNotes = remember { mutableStateOf("") }
    val mandatory = remember { mutableStateOf(false) }
    // These three start at the same values that consultar substitutes when the server sends a
    // blank field, so the screen reads the same before and after an empty answer.
    val platform = remember { mutableStateOf("android") }
    val channel = remember { mutableStateOf("stable") }
    val packageType = remember { mutableStateOf("apk") }
    // Stays 0 unless the server sends a positive value; the "Mínima soportada" row is hidden while
    // it is 0.
    val minSupportedCode = remember { mutableLongStateOf(0L) }
    val updatedAt = remember { mutableStateOf("") }
    val recordId = remember { mutableStateOf("") }
    // Held in remember, so it survives recompositions and repeated checks but resets when the
    // screen is composed anew.
    val autoAbrioInstalador = remember { mutableStateOf(false) }

    // Local function shared by the first-load effect, the check button and the install button's
    // fallback; it reads and writes the state holders above, so it must be declared after them.
    fun consultar() {
        // Set before the coroutine starts, so the check button is disabled and the spinner shows
        // on the very next frame, before any network work begins.
        checking.value = true
        mensaje.value = "Consultando actualizaciones..."
        scope.launch {
            // The try is an expression: it yields the result on success, and the catch leaves the
            // coroutine early, so the code below runs only with a real result.
            val resultado = try {
                AppUpdater.checkNowForUi(ctx)
            } catch (e: IOException) {
                // Without a reachable update server the check ends here; the button tries again.
                checking.value = false
                mensaje.value = "No se pudo revisar actualizaciones: ${e.message}"
                return@launch
            }
            // Cleared before the fields are copied, so the title and status texts move straight
            // from "Consultando" to the outcome.
            checking.value = false
            mensaje.value = resultado.message
            // A reported update counts only with a positive version code; for example, hasUpdate =
            // true with latestVersionCode = null gives 0, so the flag stays false and no install
            // button appears.
            tieneActualizacion.value = resultado.hasUpdate && ((resultado.latestVersionCode ?: 0L) > 0L)
            latestCode.longValue = resultado.latestVersionCode ?: 0L
            latestName.value = resultado.latestVersionName ?: ""
            latestNotes.value = resultado.notes
            mandatory.value = resultado.mandatory
            // Blank strings fall back to defaults so the "Canal" tile never shows an empty
            // segment.
            platform.value = resultado.platform.ifBlank { "android" }
            channel.value = resultado.channel.ifBlank { "stable" }
            packageType.value = resultado.packageType.ifBlank { "apk" }
            minSupportedCode.longValue = resultado.minSupportedCode
            updatedAt.value = resultado.updatedAt
            recordId.value = resultado.recordId

            // Abre el instalador automáticamente una sola vez cuando hay una actualización lista.
            if (tieneActualizacion.value && latestCode.longValue > 0L && !autoAbrioInstalador.value) {
                // The flag is set before the call, and the Boolean the call returns is ignored.
                // Later checks therefore never reopen the installer on their own, even if this
                // attempt failed; the user has to tap the install button.
                autoAbrioInstalador.value = true
                AppUpdater.openDownloadedUpdate(ctx, latestCode.longValue)
            }
        }
    }

    // Keyed on Unit, so the first check runs once when the screen enters composition and is not
    // repeated on recomposition.
    LaunchedEffect(Unit) {
        consultar()
    }

    // In dark mode the surfaces come from OpticaThemeRuntime; otherwise fixed light colours are
    // used. Text colours always come from OpticaThemeRuntime.
    val bg = if (OpticaThemeRuntime.dark) OpticaThemeRuntime.bg else Color(0xFFF7F8FA)
    val card = if (OpticaThemeRuntime.dark) OpticaThemeRuntime.card else Color.White
    val field = if (OpticaThemeRuntime.dark) OpticaThemeRuntime.field else Color(0xFFF1F2F6)
    val soft = if (OpticaThemeRuntime.dark) Color(0xFF263951) else Color(0xFFEAF4FF)
    val text = OpticaThemeRuntime.text
    val muted = OpticaThemeRuntime.muted
    val primary = Color(0xFF1877F2)
    val action = Color(0xFF16A34A)
    val green = OpticaThemeRuntime.greenSoft
    val danger = Color(0xFFEF4444)
    val redSoft = OpticaThemeRuntime.redSoft

    // The branch order sets priority: an in-flight check wins over any earlier result, and a
    // mandatory update wins over a plain one. For example, latestCode = 42 with no update gives
    // "Sistema actualizado".
    val estadoTitulo = when {
        checking.value -> "Consultando"
        tieneActualizacion.value && mandatory.value -> "Actualización obligatoria"
        tieneActualizacion.value -> "Actualización disponible"
        latestCode.longValue > 0L -> "Sistema actualizado"
        else -> "Sin actualización activa"
    }
    // Must keep the same branch order as estadoTitulo so the title, icon tint and status-row text
    // always describe the same state.
    val estadoColor = when {
        checking.value -> primary
        tieneActualizacion.value && mandatory.value -> danger
        tieneActualizacion.value -> action
        latestCode.longValue > 0L -> action
        else -> muted
    }
    // The background for the status row, chosen in the same branch order as estadoTitulo; both
    // update cases and the up-to-date case share the green background.
    val estadoBg = when {
        checking.value -> soft
        tieneActualizacion.value && mandatory.value -> redSoft
        tieneActualizacion.value -> green
        latestCode.longValue > 0L -> green
        else -> field
    }

    // The inset paddings come before verticalScroll, so the scrolling area stays clear of the
    // system bars and the keyboard. The padding after verticalScroll applies inside the scrolled
    // content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .verticalScroll(scroll)
            .padding(start = 22.dp, end = 22.dp, top = 18.dp, bottom = 30.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Surface(
                modifier = Modifier.size(48.dp),
                shape = CircleShape,
                color = field
            ) {
                // The clickable Box fills the whole circle, so a tap anywhere on the 48 dp circle
                // calls onBack, not just a tap on the icon.
                Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize().clickable { onBack() }) {
                    Icon(Icons.Default.ArrowBack, contentDescription = "Volver", tint = text, modifier = Modifier.size(23.dp))
                }
            }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text("Actualizaciones", color = text, fontSize = 31.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 36.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("Instalación y control desde PocketBase", color = muted, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, lineHeight = 18.sp)
            }
        }

        Spacer(Modifier.height(24.dp))

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(field, RoundedCornerShape(28.dp))
                .padding(horizontal = 22.dp, vertical = 24.dp)
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Surface(shape = CircleShape, color = soft, modifier = Modifier.size(72.dp)) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(Icons.Default.Refresh, contentDescription = null, tint = primary, modifier = Modifier.size(38.dp))
                    }
                }
                Spacer(Modifier.width(16.dp))
                Column(Modifier.weight(1f)) {
                    Text(estadoTitulo, color = text, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 31.sp)
                    Spacer(Modifier.height(7.dp))
                    // The server message can be long, so it is cut to four lines with an ellipsis.
                    Text(mensaje.value, color = muted, fontSize = 15.sp, lineHeight = 21.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
                }
            }

            Spacer(Modifier.height(18.dp))

            Surface(shape = RoundedCornerShape(22.dp), color = estadoBg, modifier = Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.padding(horizontal = 15.dp, vertical = 13.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Refresh is shown while checking and CheckCircle otherwise, including for
                    // updates; the tint from estadoColor is what sets a mandatory update apart.
                    Icon(
                        imageVector = if (checking.value) Icons.Default.Refresh else Icons.Default.CheckCircle,
                        contentDescription = null,
                        tint = estadoColor,
                        modifier = Modifier.size(22.dp)
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        text = when {
                            checking.value -> "Verificando versión disponible..."
                            tieneActualizacion.value -> "Versión ${latestName.value} lista para instalar."
                            latestCode.longValue > 0L -> "La app coincide con la última versión publicada."
                            else -> "No hay una versión activa para instalar."
                        },
                        color = estadoColor,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.ExtraBold,
                        lineHeight = 19.sp
                    )
                }
            }
        }

        Spacer(Modifier.height(16.dp))

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(card, RoundedCornerShape(28.dp))
                .padding(horizontal = 20.dp, vertical = 20.dp)
        ) {
            Text("Información de versión", color = text, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(16.dp))

            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Shows the installed version as text from AppUpdater, next to the server tile for
                // comparison.
                UpdateMetricBox("Instalada", AppUpdater.currentVersionText(ctx), Modifier.weight(1f))
                // For example, name "1.4.2" with code 42 gives "1.4.2 (42)"; while latestCode is 0
                // it shows "Sin datos".
                UpdateMetricBox("Servidor", if (latestCode.longValue > 0L) "${latestName.value} (${latestCode.longValue})" else "Sin datos", Modifier.weight(1f))
            }

            Spacer(Modifier.height(10.dp))

            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Read directly from the device's Build fields, not from the update check.
                UpdateMetricBox("Android", "${Build.VERSION.RELEASE} / SDK ${Build.VERSION.SDK_INT}", Modifier.weight(1f))
                // Joins platform and channel in upper case, e.g. "ANDROID · STABLE" with the
                // defaults.
                UpdateMetricBox("Canal", "${platform.value.uppercase()} · ${channel.value.uppercase()}", Modifier.weight(1f))
            }
        }

        Spacer(Modifier.height(16.dp))

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(card, RoundedCornerShape(28.dp))
                .padding(horizontal = 20.dp, vertical = 20.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(shape = RoundedCornerShape(18.dp), color = soft, modifier = Modifier.size(46.dp)) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(Icons.Default.Info, contentDescription = null, tint = primary, modifier = Modifier.size(25.dp))
                    }
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text("Detalles publicados", color = text, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                    Text("Datos leídos desde app_updates", color = muted, fontSize = 13.sp)
                }
            }

            Spacer(Modifier.height(14.dp))
            // Repeats the blank fallback so the row reads "apk" even before the first check
            // finishes.
            UpdateDetailRow("Tipo de paquete", packageType.value.ifBlank { "apk" })
            UpdateDetailRow("Actualización obligatoria", if (mandatory.value) "Sí" else "No")
            // Each optional row appears only when its value is positive or non-blank, so an update
            // record without these fields leaves no empty rows.
            if (minSupportedCode.longValue > 0L) UpdateDetailRow("Mínima soportada", minSupportedCode.longValue.toString())
            if (updatedAt.value.isNotBlank()) UpdateDetailRow("Última publicación", updatedAt.value)
            if (recordId.value.isNotBlank()) UpdateDetailRow("Registro", recordId.value)
            // The notes block appears only when the server sent non-blank notes.
            if (latestNotes.value.isNotBlank()) {
                Spacer(Modifier.height(10.dp))
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(field, RoundedCornerShape(22.dp))
                        .padding(15.dp)
                ) {
                    Text("Notas de la actualización", color = text, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                    Spacer(Modifier.height(6.dp))
                    Text(latestNotes.value, color = muted, fontSize = 13.sp, lineHeight = 19.sp)
                }
            }
        }

        Spacer(Modifier.height(18.dp))

        // The install button and its permission hint appear only while tieneActualizacion is true.
        if (tieneActualizacion.value) {
            Button(
                onClick = {
                    val abierto = AppUpdater.openDownloadedUpdate(ctx, latestCode.longValue)
                    if (!abierto) {
                        Toast.makeText(
                            ctx,
                            "La actualización aún no está descargada. Consultando nuevamente...",
                            Toast.LENGTH_LONG
                        ).show()
                        // Calls the same check as the main button, which sets checking again and
                        // disables that button until the answer arrives.
                        consultar()
                    }
                },
                shape = RoundedCornerShape(28.dp),
                colors = ButtonDefaults.buttonColors(containerColor = action),
                modifier = Modifier.fillMaxWidth().height(58.dp)
            ) {
                Text("Instalar actualización", color = Color.White, fontWeight = FontWeight.ExtraBold)
            }
            Spacer(Modifier.height(10.dp))
            Text(
                "Si Android pide permiso para instalar desde esta app, actívelo y vuelva a tocar instalar.",
                color = muted,
                fontSize = 12.sp,
                lineHeight = 17.sp
            )
            Spacer(Modifier.height(16.dp))
        }

        // Disabled while a check runs, so taps here cannot start a second check while one is in
        // flight.
        Button(
            onClick = { consultar() },
            shape = RoundedCornerShape(28.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (OpticaThemeRuntime.dark) Color(0xFF2B2C2F) else Color(0xFF111827),
                disabledContainerColor = if (OpticaThemeRuntime.dark) Color(0xFF3A3B3C) else Color(0xFFD0D5DD)
            ),
            modifier = Modifier.fillMaxWidth().height(56.dp),
            enabled = !checking.value
        ) {
            // The spinner is drawn in front of the label only during a check, and the label
            // switches to "Consultando..." at the same time.
            if (checking.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp).padding(end = 6.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
            }
            Text(if (checking.value) "Consultando..." else "Consultar versión ahora", color = Color.White, fontWeight = FontWeight.ExtraBold)
        }

        Spacer(Modifier.height(12.dp))

        // Runs the same onBack callback as the header arrow.
        OutlinedButton(
            onClick = onBack,
            shape = RoundedCornerShape(28.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = primary),
            modifier = Modifier.fillMaxWidth().height(54.dp)
        ) {
            Text("Volver", fontWeight = FontWeight.ExtraBold)
        }

        Spacer(Modifier.height(10.dp))
    }
}

/**
 * A rounded tile with a one-line caption above a value of up to two lines. The caller passes
 * weight(1f) in modifier, so two tiles in a row share the width equally.
 */
@Composable
private fun UpdateMetricBox(title: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .background(if (OpticaThemeRuntime.dark) OpticaThemeRuntime.field else Color(0xFFF1F3F5), RoundedCornerShape(22.dp))
            .padding(horizontal = 14.dp, vertical = 15.dp),
        verticalArrangement = Arrangement.SpaceBetween
    ) {
        Text(title, color = OpticaThemeRuntime.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(8.dp))
        Text(value, color = OpticaThemeRuntime.text, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 19.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * A label/value pair where each Text gets weight 1f, so each takes half the width left after the
 * 10 dp spacer. Long values are cut to two lines with an ellipsis.
 */
@Composable
private fun UpdateDetailRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 7.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(label, modifier = Modifier.weight(1f), color = OpticaThemeRuntime.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.width(10.dp))
        Text(value, modifier = Modifier.weight(1f), color = OpticaThemeRuntime.text, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}
