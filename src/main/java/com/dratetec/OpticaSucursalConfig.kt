package com.dratetec

/**
 * Configuración por sucursal.
 */
data class OpticaSucursalConfig(
    val empNombre: String = "",
    val empRuc: String = "",
    val empTel: String = "",
    val empDir: String = "",
    val empCiudad: String = "",
    val empPais: String = "Ecuador",
    val moneda: String = "USD",
    val impuesto: String = "0",
    val profNombre: String = "",
    val profRegistro: String = "",
    val profFirma: String = "",
    val empLogo: String = "",
    // Print header and footer lines (ConfigTituloImpresion1Update, ConfigTituloImpresion2Update and
    // ConfigMensajePieUpdate); no server key holds them.
    val tituloImpresion1: String = "",
    val tituloImpresion2: String = "",
    val mensajePie: String = ""
)
