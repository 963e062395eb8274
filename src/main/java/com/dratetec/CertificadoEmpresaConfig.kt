/*
 * Holds the letterhead shown on certificates: shop name, tax id, contact details, professional,
 * and logo and signature as Base64 text. cargar rebuilds it from the JSON cached in the
 * DrateTecSession preferences.
 */
package com.dratetec

import android.content.Context
import org.json.JSONObject

data class CertificadoEmpresaConfig(
    val nombreEmpresa: String = "ÓpticaPro Visión",
    val ruc: String = "",
    val direccion: String = "Dirección no registrada",
    val telefono: String = "S/N",
    val correo: String = "",
    val profesional: String = "Profesional Optómetra",
    val registroProfesional: String = "",
    val logoBase64: String = "",
    val firmaBase64: String = ""
) {
    companion object {
        /** The shop's settings as last saved on this device (the settings screen's cache), else the defaults. */
        fun cargar(context: Context): CertificadoEmpresaConfig {
            val saved = context.getSharedPreferences("DrateTecSession", Context.MODE_PRIVATE)
                .getString("optica_config_cache", "").orEmpty()
            // A missing key gives an empty string, which org.json rejects as not an object. So a
            // first run, a corrupt cache or any failure inside configFromJson falls through to the
            // defaults.
            return try { JSONObject(saved).configFromJson() } catch (_: Exception) { CertificadoEmpresaConfig() }
        }
    }
}
