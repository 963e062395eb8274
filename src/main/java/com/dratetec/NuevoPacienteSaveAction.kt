/*
 * Builds click handlers that save a new patient from form state holders. The launched handler
 * marks saving, clears the old error, passes the current field values to
 * guardarNuevoPacienteEnPocketBase, then hands the returned Paciente to onPacienteGuardado or
 * shows the result message. The private JSON variant validates document and name locally and
 * passes a filled-in JSONObject to onSave.
 */
package com.dratetec

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Each call launches a new coroutine on scope and reads the states at that moment, so the latest
 * typed values are sent.
 */
internal fun nuevoPacienteSaveAction(
    context: Context,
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
): () -> Unit = {
    scope.launch {
        isSavingState.value = true
        // Cleared first so an error from an earlier attempt does not stay on screen during a
        // retry.
        errorMessageState.value = ""

        val result = guardarNuevoPacienteEnPocketBase(
            context = context,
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

        // Reset once the call returns and before branching, so the saving state ends on both
        // success and failure.
        isSavingState.value = false

        // Success needs both success and a non-null paciente; anything else shows result.message.
        if (result.success && result.paciente != null) {
            onPacienteGuardado(result.paciente)
        } else {
            errorMessageState.value = result.message
        }
    }
}

/**
 * Implements () -> Unit so an instance can serve directly as a click handler; edad is fixed at
 * construction while the other fields are read at each invoke.
 */
private class NuevoPacienteJsonSaveAction(
    private val edad: String,
    private val onSave: (JSONObject) -> Unit,
    private val doc: MutableState<String>,
    private val nombre: MutableState<String>,
    private val localError: MutableState<String>,
    private val tipoDoc: MutableState<String>,
    private val fechaNac: MutableState<String>,
    private val genero: MutableState<String>,
    private val ocupacion: MutableState<String>,
    private val tel: MutableState<String>,
    private val mail: MutableState<String>,
    private val direccion: MutableState<String>,
    private val ciudad: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        val docValue = doc.value.trim()
        val nombreValue = nombre.value.trim()
        // Checked after trimming, so whitespace-only input counts as empty, and onSave is then not
        // called.
        if (docValue.isBlank() || nombreValue.isBlank()) {
            localError.value = "El DNI y el nombre son obligatorios."
            return
        }
        // Blank tipoDoc, ocupacion, tel and mail get fixed defaults, e.g. a tel of "  " becomes
        // "S/N"; other fields are stored trimmed, even if empty.
        onSave(
            JSONObject()
                .put("tipoDoc", tipoDoc.value.trim().ifBlank { "Cédula" })
                .put("doc", docValue)
                .put("nombre", nombreValue)
                .put("fechaNac", fechaNac.value.trim())
                .put("edad", edad)
                .put("genero", genero.value.trim())
                .put("ocupacion", ocupacion.value.trim().ifBlank { "Paciente" })
                .put("tel", tel.value.trim().ifBlank { "S/N" })
                .put("mail", mail.value.trim().ifBlank { "S/N" })
                .put("direccion", direccion.value.trim())
                .put("ciudad", ciudad.value.trim())
                .put("visita", "Hoy (Alta)")
                .put("foto", "")
                .put("createdAt", todayIso())
                .put("updatedAt", todayIso())
        )
    }
}
