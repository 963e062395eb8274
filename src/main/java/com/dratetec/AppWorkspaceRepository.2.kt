package com.dratetec

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

fun InventarioItem.toJson(): JSONObject = JSONObject()
    .put("cod", cod).put("desc", desc).put("cat", cat).put("stock", stock).put("precio", precio).put("costo", costo).put("proveedor", proveedor).put("marca", marca)

/**
 * A blank id gets a new random value from CIT-1000 to CIT-9999 on each call, so serializing twice
 * yields two different ids.
 */
fun CitaAgenda.toJson(): JSONObject = JSONObject()
    .put("id", id.ifBlank { "CIT-${(1000..9999).random()}" })
    .put("pacDoc", pacDoc)
    .put("pacNombre", pacNombre)
    .put("fecha", fecha)
    .put("hora", hora)
    .put("motivo", motivo)
    .put("estado", estado.ifBlank { "Pendiente" })

fun CajaMovimiento.toJson(): JSONObject = JSONObject()
    .put("fecha", fecha)
    .put("desc", desc)
    .put("tipo", tipo)
    .put("monto", monto)

/**
 * Locale.US keeps a dot decimal separator whatever the device locale: 3.5 becomes "$3.50".
 */
fun moneyApp(value: Double): String = "$" + String.format(Locale.US, "%.2f", value)

fun todayIsoApp(): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

/**
 * Month abbreviations are always in Spanish.
 */
fun todayShortApp(): String =
    SimpleDateFormat("dd MMM yyyy", Locale("es", "ES")).format(Date())
