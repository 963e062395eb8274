package com.dratetec

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each call of the returned lambda launches a separate save coroutine in scope.
 */
internal fun nuevoPacienteSaveAction(
    scope: CoroutineScope,
    token: String,
    onPacienteGuardado: (Paciente) -> Unit,
    isSavingState: MutableState<Boolean>,
    errorMessageState: MutableState<String>,
    tipoDocState: MutableState<String>,
    docState: MutableState<String>,
    nombreState: MutableState<String>,
    fechaNacState: MutableState<String>,
    edadCalculadaState: State<String>,
    generoState: MutableState<String>,
    ocupacionState: MutableState<String>,
    telState: MutableState<String>,
    mailState: MutableState<String>,
    direccionState: MutableState<String>,
    ciudadState: MutableState<String>
) = {
    scope.launch {
        // Sets the saving flag and clears any earlier error before the request starts.
        isSavingState.value = true
        errorMessageState.value = ""

        // Field values are read when the coroutine runs, not when this lambda was built.
        val result = guardarNuevoPacienteEnPocketBase(
            token = token,
            tipoDoc = tipoDocState.value,
            doc = docState.value,
            nombre = nombreState.value,
            fechaNac = fechaNacState.value,
            edad = edadCalculadaState.value,
            genero = generoState.value,
            ocupacion = ocupacionState.value,
            tel = telState.value,
            mail = mailState.value,
            direccion = direccionState.value,
            ciudad = ciudadState.value
        )

        // Cleared before the result is checked, so the flag resets on both success and failure.
        isSavingState.value = false

        // Success needs both ok and a non-null paciente; anything else shows result.message.
        if (result.ok && result.paciente != null) {
            onPacienteGuardado(result.paciente)
        } else {
            errorMessageState.value = result.message
        }
    }
}
