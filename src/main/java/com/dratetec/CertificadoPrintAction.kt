/*
 * Builds the certificate PDF from the shared form states and opens printing for it, then reports
 * the outcome through certMessage. The states are read on every invoke, so edits made after this
 * action was built still reach the PDF.
 */
package com.dratetec

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState

internal class CertificadoPrintAction(
    private val context: Context,
    private val paciente: Paciente,
    private val ficha: FichaOptometrica,
    private val empresaConfig: MutableState<CertificadoEmpresaConfig>,
    private val fechaEmision: MutableState<String>,
    private val edad: MutableState<String>,
    private val antecedentes: MutableState<String>,
    private val incluirMotivo: MutableState<Boolean>,
    private val incluirSalud: MutableState<Boolean>,
    private val incluirMotilidad: MutableState<Boolean>,
    private val certMessage: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        try {
            // A blank issue date becomes todayDisplay() and blank history becomes "Ninguno",
            // matching the preview card, while age is passed exactly as typed.
            val pdf = CertificadoAndroidActions.generarPdfCertificadoVisual(
                context,
                paciente,
                ficha,
                empresaConfig.value,
                fechaEmision.value.ifBlank { todayDisplay() },
                edad.value,
                antecedentes.value.ifBlank { "Ninguno" },
                incluirMotivo.value,
                incluirSalud.value,
                incluirMotilidad.value
            )
            CertificadoAndroidActions.imprimirPdfCertificado(context, pdf)
            // Set only when generation and printing both return without throwing.
            certMessage.value = "Abriendo ventana de impresión."
        } catch (e: Exception) {
            // Any exception from either step ends here; when it carries no message, a fixed
            // fallback text is shown instead of null.
            Log.e("CERTIFICADO", "No se pudo imprimir", e)
            certMessage.value = "No se pudo abrir la impresión: ${e.message ?: "error desconocido"}"
        }
    }
}
