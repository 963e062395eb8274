/*
 * An inventory entry where every field has a default: category is "Armazones" and sourceIndex is
 * -1.
 */
package com.dratetec

data class InventarioItem(
    val cod: String = "",
    val desc: String = "",
    val cat: String = "Armazones",
    val stock: Int = 0,
    val precio: Double = 0.0,
    val costo: Double = 0.0,
    val proveedor: String = "",
    val marca: String = "",
    val sourceIndex: Int = -1
)
