/*
 * Renders the two-button footer of the new-patient form: a cancel button that calls onBack, and a
 * save button whose click handler nuevoPacienteSaveAction assembles from every form state. The
 * class only holds references to state objects owned by the caller, so changes made elsewhere,
 * such as isSaving flipping, recompose the bar. While isSaving is true both buttons are disabled,
 * and save also needs formValid to be true.
 */
package com.dratetec

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Each parameter is passed straight through. The MutableState fields are the same holders the form
 * fields write to, so the bar and the form read and change the same values.
 */
class NuevoPacienteBottomBar(
    private val onBack: () -> Unit,
    private val isSaving: MutableState<Boolean>,
    private val formValid: State<Boolean>,
    private val scope: CoroutineScope,
    private val token: String,
    private val onPacienteGuardado: (Paciente) -> Unit,
    private val errorMessage: MutableState<String>,
    private val tipoDoc: MutableState<String>,
    private val doc: MutableState<String>,
    private val nombre: MutableState<String>,
    private val fechaNac: MutableState<String>,
    private val edadCalculada: State<String>,
    private val genero: MutableState<String>,
    private val ocupacion: MutableState<String>,
    private val tel: MutableState<String>,
    private val mail: MutableState<String>,
    private val direccion: MutableState<String>,
    private val ciudad: MutableState<String>
) {
    /**
     * Because invoke is an operator, an instance is drawn by calling it like a function from
     * composable code.
     */
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 18.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Cancel is blocked only while a save is running, so it stays usable even when the
            // form is invalid.
            Button(
                onClick = onBack,
                modifier = Modifier.weight(1f),
                enabled = !isSaving.value,
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.buttonColors(containerColor = nuevoPacienteGray, contentColor = nuevoPacienteText)
            ) {
                Text("CANCELAR", fontWeight = FontWeight.Black)
            }

            // The handler is rebuilt on every recomposition because LocalContext.current can only
            // be read during composition, and it gets the state holders rather than their current
            // values. The weights 1 and 1.25 give this button 1.25/2.25, about 56%, of the width
            // left after the 12.dp gap.
            Button(
                onClick = nuevoPacienteSaveAction(
                    context = LocalContext.current,
                    scope = scope,
                    token = token,
                    onPacienteGuardado = onPacienteGuardado,
                    isSavingState = isSaving,
                    errorMessageState = errorMessage,
                    tipoDocState = tipoDoc,
                    docState = doc,
                    nombreState = nombre,
                    fechaNacState = fechaNac,
                    edadCalculadaState = edadCalculada,
                    generoState = genero,
                    ocupacionState = ocupacion,
                    telState = tel,
                    mailState = mail,
                    direccionState = direccion,
                    ciudadState = ciudad
                ),
                modifier = Modifier.weight(1.25f),
                enabled = formValid.value && !isSaving.value,
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = NuevoPacienteBlue,
                    contentColor = Color.White,
                    disabledContentColor = Color.White.copy(alpha = 0.75f)
                )
            ) {
                nuevoPacienteSaveButtonContent(isSaving)
            }
        }
    }
}
