package com.dratetec

import android.content.Context
import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on the IO dispatcher. If the refresh fails, the error is only logged and records are read
 * from whatever data is already stored.
 */
internal suspend fun OpticaRepository.fetchExpedientePaciente(context: Context, token: String, forceRemote: Boolean, pacienteDoc: String): ExpedienteData = withContext(Dispatchers.IO) {
    attachContext(context)
    // A failed refresh falls back to the locally cached data
    try { ensureFreshDataWorkspace(context, token, forceRemote) } catch (e: Exception) { Log.e("OPTICA_REPO", "Usando cache expediente", e) }
    val ref = workspaceRef(context)
    val rawFichas = loadArray(context, ref, "fichas_clinicas")
    val rawPedidos = loadArray(context, ref, "pedidos")
    val fichas = mutableListOf<FichaOptometrica>()
    val pedidos = mutableListOf<OrdenTrabajo>()
    // The requested document is normalized once here, so every record is compared against the same
    // form.
    val wanted = normalizePacienteDoc(pacienteDoc)

    for (i in 0 until rawFichas.length()) {
        // Entries that are not objects are skipped, but i still counts raw positions.
        val item = rawFichas.optJSONObject(i) ?: continue
        val ficha = fichaFromJson(item, i)
        if (samePacienteDoc(ficha.pacDoc, wanted)) fichas.add(ficha)
    }

    for (i in 0 until rawPedidos.length()) {
        val item = rawPedidos.optJSONObject(i) ?: continue
        val ped = ordenFromJson(item, i)
        if (samePacienteDoc(ped.pacDoc, wanted)) pedidos.add(ped)
    }

    // The counts are logged as matched/total, e.g. fichas=2/15.
    Log.d("OPTICA_REPO", "Expediente cargado. pacienteDoc=$pacienteDoc, fichas=${fichas.size}/${rawFichas.length()}, pedidos=${pedidos.size}/${rawPedidos.length()}, sucursal=${ref.sucursalId}, workspace=${ref.workspaceId}")
    ExpedienteData(fichas, pedidos)
}

/** A patient document in one form: trimmed, upper-case, letters and digits only (the form keeps no others). */
internal fun normalizePacienteDoc(doc: String): String = doc.trim().uppercase().filter { it.isLetterOrDigit() }

/** Whether a record's document is the wanted one (already normalized); a blank one never matches. */
internal fun samePacienteDoc(doc: String, normalizedWanted: String): Boolean =
    normalizedWanted.isNotBlank() && normalizePacienteDoc(doc) == normalizedWanted
