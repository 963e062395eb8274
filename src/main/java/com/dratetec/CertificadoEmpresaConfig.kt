package com.dratetec

/**
 * Every field has a default, so it builds with no arguments; logo and signature are kept as Base64
 * text.
 */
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
)
