package com.dratetec

// ── MODELOS ───────────────────────────────────────────────────────────────────
data class LentesOrden(
    val diseno: String = "",
    val material: String = "",
    val armazon: String = "",
    val cristales: String = ""
)
