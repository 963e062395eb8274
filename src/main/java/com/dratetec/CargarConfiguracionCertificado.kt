/*
 * Loads the company certificate configuration from the local workspace cache after a refresh
 * attempt, and because a failed refresh is swallowed, the cached configuration is still returned
 * offline.
 */
package com.dratetec

import android.content.Context

suspend fun cargarConfiguracionCertificado(context: Context, token: String): CertificadoEmpresaConfig {
    OpticaRepository.attachContext(context)
    try {
        OpticaRepository.ensureFreshData(context, token)
    } catch (e: Exception) {
        // Falls back to the cached configuration.
    }
    val workspace = OpticaRepository.workspaceRef(context)
    return OpticaRepository.loadConfig(context, workspace).configFromJson()
}
