package com.dratetec

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class NuevoPacienteSaveAction(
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
        // Both fields are checked after trimming, so whitespace-only input fails. On failure
        // onSave is never called and localError stays set.
        if (docValue.isBlank() || nombreValue.isBlank()) {
            localError.value = "El DNI y el nombre son obligatorios."
            return
        }
        // Blank optional fields get fixed defaults, and edad is stored as given, untrimmed.
        // createdAt and updatedAt come from two separate calls, so they may differ.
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
                .put("createdAt", nowIsoStringPaciente())
                .put("updatedAt", nowIsoStringPaciente())
        )
    }
}
