/*
 * Draws the bottom row of the branch configuration screen, with a back button and a save button.
 * The caller owns every piece of state: this composable only reads the config and writes the
 * saving flag, the message and the error flag. A save runs in the caller's scope and writes the
 * local cache first, then the workspace settings. It then tries the cloud sync only if the token
 * is not blank, and finally sets the result message. Both buttons are disabled while a save is
 * running.
 */
package com.dratetec

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ConfiguracionBottomActions(
    onBack: () -> Unit,
    isSavingState: MutableState<Boolean>,
    scope: CoroutineScope,
    prefs: SharedPreferences,
    token: String,
    messageState: MutableState<String>,
    messageIsErrorState: MutableState<Boolean>,
    configState: MutableState<OpticaSucursalConfig>
) {
    // Read here during composition because the click coroutine cannot read a composition local.
    val context = LocalContext.current
    // These delegated vars write straight through to the caller's states, so the parent sees every
    // change.
    var isSaving by isSavingState
    var message by messageState
    var messageIsError by messageIsErrorState
    // Because this is a delegated read, each use of config inside the click lambda fetches the
    // state's value at that moment.
    val config by configState
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 18.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Disabled while saving, just like the save button.
        Button(
            onClick = onBack,
            modifier = Modifier.weight(1f),
            enabled = !isSaving,
            shape = RoundedCornerShape(18.dp),
            colors = ButtonDefaults.buttonColors(containerColor = configGray, contentColor = configText)
        ) {
            Text("Atrás", fontWeight = FontWeight.Bold)
        }
        Button(
            onClick = {
                scope.launch {
                    // Raising the flag first disables both buttons and shows the spinner before
                    // the suspending writes begin.
                    isSaving = true
                    // Clears any earlier result so a stale message is not shown during the new
                    // save.
                    message = ""
                    messageIsError = false
                    // The local cache is always written; the cloud sync needs a token.
                    saveConfigCache(prefs, config)
                    // The branch's cached workspace settings too: the certificate reads them and a
                    // later sync uploads them, so it neither shows nor restores the old ones.
                    OpticaRepository.saveConfig(context, OpticaRepository.workspaceRef(context), config.toJson())
                    // An empty or whitespace-only token skips the network call and counts as not
                    // synced. The local writes above still stand.
                    val synced = if (token.isBlank()) {
                        false
                    } else {
                        ConfiguracionOpticaRepository.guardarConfiguracion(context, token, config)
                    }
                    // Reset before the message is set, on both the synced and unsynced paths.
                    isSaving = false
                    if (synced) {
                        message = "Configuración guardada en el equipo y en la nube."
                        messageIsError = false
                    } else {
                        // For example, a token of "" gives synced = false, so this message appears
                        // with messageIsError set to true.
                        message = "Guardado local realizado. No se pudo sincronizar con la nube."
                        messageIsError = true
                    }
                }
            },
            modifier = Modifier.weight(1.35f),
            enabled = !isSaving,
            shape = RoundedCornerShape(18.dp),
            colors = ButtonDefaults.buttonColors(containerColor = ConfigBlue, contentColor = Color.White)
        ) {
            // The spinner replaces the label, so the button keeps its place in the row.
            if (isSaving) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
            } else {
                Text("Guardar cambios", fontWeight = FontWeight.Bold)
            }
        }
    }
}
