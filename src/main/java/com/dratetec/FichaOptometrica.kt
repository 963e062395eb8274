/*
 * Holds one optometric record for a patient: the patient, the consultation history, a prescription
 * for each eye, and the lens choices. Every field has a default, so a no-argument instance is a
 * blank form with a fresh random id.
 */
package com.dratetec

import java.util.UUID

data class FichaOptometrica(
    val id: String = UUID.randomUUID().toString(),
    val pacDoc: String = "",
    val pacNombre: String = "",
    val fecha: String = todayDisplay(),
    val motivo: String = "",
    val enfermedadActual: String = "",
    val antecedentes: String = "",
    val lensometria: String = "",
    val od: RxOptometrica = RxOptometrica(),
    val oi: RxOptometrica = RxOptometrica(),
    val dp: String = "",
    val diag: String = "Evaluación General",
    val saludOcular: String = "",
    val obs: String = "",
    val diseno: String = "",
    val material: String = "",
    val sourceIndex: Int = -1,
    val rawJson: String = ""
)
