/*
 * Builds and submits a visual certificate from a patient, their ficha and shared form states, and
 * is used as a no-argument callback. Each call launches a coroutine in the given scope. It sets
 * isGenerating, then passes a CertificadoVisualGenerado, the ficha and the company config to
 * OpticaRepository.generarCertificadoVisual. Afterward it clears the flag and writes a success or
 * failure text into certMessage. State values are read inside the coroutine, so edits made before
 * each call are used.
 */
package com.dratetec

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CertificadoVisualGenerar(
    private val scope: CoroutineScope,
    private val paciente: Paciente,
    private val ficha: FichaOptometrica,
    private val context: Context,
    private val token: String,
    private val isGenerating: MutableState<Boolean>,
    private val fechaEmision: MutableState<String>,
    private val edad: MutableState<String>,
    private val antecedentes: MutableState<String>,
    private val incluirMotivo: MutableState<Boolean>,
    private val incluirSalud: MutableState<Boolean>,
    private val incluirMotilidad: MutableState<Boolean>,
    private val empresaConfig: MutableState<CertificadoEmpresaConfig>,
    private val certMessage: MutableState<String>
) : () -> Unit {
    override fun invoke() = launchGeneracion()

    private fun launchGeneracion() {
        scope.launch {
            isGenerating.value = true
            // Blank fecha or antecedentes fall back to today's date and "Ninguno", while edad is
            // sent as typed.
            val ok = OpticaRepository.generarCertificadoVisual(
                context = context,
                token = token,
                certificado = CertificadoVisualGenerado(
                    pacDoc = paciente.doc,
                    pacNombre = paciente.nombre,
                    fichaId = ficha.id,
                    fechaEmision = fechaEmision.value.ifBlank { todayDisplay() },
                    edad = edad.value,
                    antecedentes = antecedentes.value.ifBlank { "Ninguno" },
                    diagnostico = ficha.diag,
                    recomendaciones = ficha.obs,
                    incluirMotivo = incluirMotivo.value,
                    incluirSalud = incluirSalud.value,
                    incluirMotilidad = incluirMotilidad.value
                ),
                ficha = ficha,
                empresa = empresaConfig.value
            )
            isGenerating.value = false
            // Only the boolean result chooses the message.
            certMessage.value = if (ok) {
                "Certificado generado y sincronizado."
            } else {
                "No se pudo generar el certificado."
            }
        }
    }
}
