/*
 * Renders the certificate preview as a column of labelled lines, using patient, age, history and
 * issue date passed in as fixed values, plus the exam date from the record.
 */
package com.dratetec

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class CertificadoPreviewCardContent(
    private val paciente: Paciente,
    private val edad: String,
    private val antecedentes: String,
    private val fechaEmision: String,
    private val ficha: FichaOptometrica
) {
    @Composable
    operator fun ColumnScope.invoke() {
        CertificateLine("Paciente", paciente.nombre)
        CertificateLine("Documento", paciente.doc)
        // A blank age shows "--" and blank history shows "Ninguno", so no preview line is left
        // empty.
        CertificateLine("Edad", edad.ifBlank { "--" })
        CertificateLine("Antecedentes", antecedentes.ifBlank { "Ninguno" })
        CertificateLine("Fecha de emisión", fechaEmision)
        // A blank exam date falls back to todayDisplay() instead of showing nothing.
        CertificateLine("Fecha de examen", ficha.fecha.ifBlank { todayDisplay() })
    }
}
