/*
 * Records a generated visual certificate in the cached workspace and then tries to upload it. It
 * refreshes the workspace, puts a new "Certificado" transaction carrying the certificate JSON
 * ahead of the existing transactions, saves the array, and marks the workspace pending until a
 * sync succeeds.
 */
package com.dratetec

import android.content.Context
import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray

suspend fun generarCertificadoVisual(
    context: Context,
    token: String,
    certificado: CertificadoVisualGenerado,
    ficha: FichaOptometrica,
    empresa: CertificadoEmpresaConfig
): Boolean = withContext(Dispatchers.IO) {
    OpticaRepository.attachContext(context)
    // A failed refresh is only logged, so the certificate is still written into whatever workspace
    // is cached locally.
    try { ensureFreshDataWorkspace(context, token, false) } catch (e: Exception) { Log.e("OPTICA_REPO", "Generando certificado en cache", e) }

    val ref = OpticaRepository.workspaceRef(context)
    val transacciones = OpticaRepository.loadArray(context, ref, "transacciones")
    // The new transaction goes first, followed by the existing ones
    val next = JSONArray()
    next.put(
        OpticaRepository.transaccionJson(
            "Certificado",
            "📜 Certificado Visual Generado: ${certificado.pacNombre}",
            0.0
        ).put("certificado", certificado.toJson(ficha, empresa))
    )
    for (i in 0 until transacciones.length()) {
        next.put(transacciones.get(i))
    }

    OpticaRepository.saveArray(context, ref, "transacciones", next)
    OpticaRepository.setPending(context, ref, true)

    // The pending flag is cleared only when the sync reports success, and the function returns
    // true either way.
    if (OpticaRepository.syncCachedWorkspace(context, token)) {
        OpticaRepository.setPending(context, ref, false)
    }
    true
}
