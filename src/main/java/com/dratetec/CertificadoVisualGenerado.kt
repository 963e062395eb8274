/*
 * Describes one visual certificate issued from a patient's optometric record, with free-text
 * fields and three inclusion flags. toJson builds the payload stored for it, nesting the record's
 * own JSON and a copy of the letterhead's text fields. The stored certificate therefore keeps the
 * shop details as they were when it was issued; the Base64 logo and signature are not copied.
 */
package com.dratetec

import java.util.UUID
import org.json.JSONObject

/**
 * Defaults are evaluated on each construction, so every new certificate gets its own random UUID
 * and the current todayDisplay() value, while copy() passes the existing values through and keeps
 * both.
 */
data class CertificadoVisualGenerado(
    val id: String = UUID.randomUUID().toString(),
    val pacDoc: String = "",
    val pacNombre: String = "",
    val fichaId: String = "",
    val fechaEmision: String = todayDisplay(),
    val edad: String = "",
    val antecedentes: String = "Ninguno",
    val diagnostico: String = "",
    val recomendaciones: String = "",
    val incluirMotivo: Boolean = true,
    val incluirSalud: Boolean = true,
    val incluirMotilidad: Boolean = false
)

/** The certificate as the "Certificado" movement stores it: its fields, the exam it certifies and the letterhead. */
fun CertificadoVisualGenerado.toJson(ficha: FichaOptometrica, empresa: CertificadoEmpresaConfig): JSONObject = JSONObject()
    .put("id", id).put("pacDoc", pacDoc).put("pacNombre", pacNombre).put("fichaId", fichaId)
    .put("fechaEmision", fechaEmision).put("edad", edad).put("antecedentes", antecedentes)
    .put("diagnostico", diagnostico).put("recomendaciones", recomendaciones)
    .put("incluirMotivo", incluirMotivo).put("incluirSalud", incluirSalud).put("incluirMotilidad", incluirMotilidad)
    .put("ficha", ficha.toJson())
    .put("empresa", JSONObject().put("nombreEmpresa", empresa.nombreEmpresa).put("ruc", empresa.ruc)
        .put("direccion", empresa.direccion).put("telefono", empresa.telefono).put("correo", empresa.correo)
        .put("profesional", empresa.profesional).put("registroProfesional", empresa.registroProfesional))
