/*
 * Reads and rewrites one shared workspace record on the backend. The record holds arrays of
 * patients, inventory, appointments, cash transactions and orders. Each public write first fetches
 * the current record, builds new copies of the arrays it touches, and sends those whole arrays
 * back in one PATCH. Items are addressed by sourceIndex, their position in the stored array when
 * it was parsed, so an index only has meaning against the record it came from. The parse helpers
 * and the toJson extensions convert between JSON and the model classes, and the date and money
 * formatters at the end serve both directions.
 */
package com.dratetec

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state besides the HTTP client and media type. Every network method switches to
 * Dispatchers.IO and makes blocking OkHttp calls there.
 */
object AppWorkspaceRepository {
    /**
     * A single OkHttpClient is shared by all requests, so they reuse its connection pool and
     * thread pool.
     */
    private val client = OkHttpClient()
    private val jsonMedia = "application/json; charset=utf-8".toMediaTypeOrNull()

    /**
     * Returns null for a blank token, no selected branch, a non-2xx response or a record with a
     * blank id. The record is the selected branch's, by the id OpticaRepository.workspaceRef reads.
     */
    private suspend fun fetchWorkspace(context: Context, token: String): WorkspaceMobileRecord? = withContext(Dispatchers.IO) {
        // The workspace ref is read even for a blank token. Either blank value ends the call
        // before any request is made.
        val workspaceId = OpticaRepository.workspaceRef(context).workspaceId
        if (token.isBlank() || workspaceId.isBlank()) return@withContext null
        val request = Request.Builder()
            .url("${ServerSettings.backendUrl}/api/collections/app_workspace/records/$workspaceId")
            .header("Authorization", "Bearer $token")
            .get().build()
        // use closes the response on every return path, including the early null returns inside
        // the block.
        client.newCall(request).execute().use { response ->
            val body = response.body?.string() ?: return@withContext null
            if (!response.isSuccessful) return@withContext null
            // A body that is not a JSON object makes this constructor throw JSONException, which
            // is not caught here and reaches the caller.
            val json = JSONObject(body)
            val recordId = json.optString("id")
            if (recordId.isBlank()) return@withContext null
            WorkspaceMobileRecord(recordId, json)
        }
    }

    // ── Lectura ──────────────────────────────────────────────────────────────

    suspend fun fetchData(context: Context, token: String): WorkspaceMobileData = withContext(Dispatchers.IO) {
        // A failed fetch throws, so the screens show their load error instead of an empty workspace.
        val record = fetchWorkspace(context, token) ?: throw java.io.IOException("No se pudo leer el espacio de trabajo.")
        // A missing or non-array field parses as an empty list, so a partly filled record still
        // loads.
        WorkspaceMobileData(
            pacientes = parsePacientes(record.json.optJSONArray("pacientes") ?: JSONArray()),
            inventario = parseInventario(record.json.optJSONArray("inventario") ?: JSONArray()),
            citas = parseCitas(record.json.optJSONArray("citas") ?: JSONArray()),
            transacciones = parseTransacciones(record.json.optJSONArray("transacciones") ?: JSONArray()),
            pedidos = parsePedidos(record.json.optJSONArray("pedidos") ?: JSONArray())
        )
    }

    // ── Inventario ───────────────────────────────────────────────────────────

    suspend fun saveInventarioItem(context: Context, token: String, item: InventarioItem): Boolean = withContext(Dispatchers.IO) {
        val record = fetchWorkspace(context, token) ?: return@withContext false
        val inventarioActual = record.json.optJSONArray("inventario") ?: JSONArray()
        val nuevoInventario = JSONArray()

        // A blank code becomes "PRD-" plus the last five digits of the current time in
        // milliseconds. For example, 1718000012345 gives "PRD-12345".
        val normalized = item.copy(
            cod = item.cod.ifBlank { "PRD-${System.currentTimeMillis().toString().takeLast(5)}" },
            desc = item.desc.ifBlank { "Producto sin descripción" }
        )

        // An index inside the array replaces that slot. Anything else, such as the negative index
        // of a new item or an index past the end, prepends the item. That shifts every other
        // item's stored position up by one.
        if (normalized.sourceIndex >= 0 && normalized.sourceIndex < inventarioActual.length()) {
            for (i in 0 until inventarioActual.length()) {
                // toJson writes only the item's eight fields, so other keys on the stored object,
                // including legacy names like codigo, are not carried over.
                if (i == normalized.sourceIndex) nuevoInventario.put(normalized.toJson())
                else nuevoInventario.put(inventarioActual.get(i))
            }
        } else {
            nuevoInventario.put(normalized.toJson())
            for (i in 0 until inventarioActual.length()) {
                nuevoInventario.put(inventarioActual.get(i))
            }
        }

        return@withContext patchArrays(token, record.id, mapOf("inventario" to nuevoInventario))
    }

    /**
     * An index outside the stored array returns false without sending any request.
     */
    suspend fun deleteInventarioItem(context: Context, token: String, sourceIndex: Int): Boolean = withContext(Dispatchers.IO) {
        val record = fetchWorkspace(context, token) ?: return@withContext false
        val inventarioActual = record.json.optJSONArray("inventario") ?: JSONArray()
        if (sourceIndex < 0 || sourceIndex >= inventarioActual.length()) return@withContext false

        val nuevoInventario = JSONArray()
        for (i in 0 until inventarioActual.length()) {
            if (i != sourceIndex) nuevoInventario.put(inventarioActual.get(i))
        }
        return@withContext patchArrays(token, record.id, mapOf("inventario" to nuevoInventario))
    }

    suspend fun ajustarStock(context: Context, token: String, item: InventarioItem, delta: Int, motivo: String): Boolean = withContext(Dispatchers.IO) {
        // An item that was never stored has no slot to adjust, so this returns false before any
        // request is made.
        if (item.sourceIndex < 0) return@withContext false
        val record = fetchWorkspace(context, token) ?: return@withContext false
        val inventarioActual = record.json.optJSONArray("inventario") ?: JSONArray()
        val transaccionesActuales = record.json.optJSONArray("transacciones") ?: JSONArray()
        if (item.sourceIndex >= inventarioActual.length()) return@withContext false

        // The new stock starts from the stored item, not the caller's copy, which may be older,
        // and is floored at 0. For example, stored stock 3 with delta -5 gives 0.
        val guardado = inventarioActual.optJSONObject(item.sourceIndex)?.let { inventarioFromJson(it, item.sourceIndex) } ?: item
        val actualizado = guardado.copy(stock = maxOf(0, guardado.stock + delta))
        val nuevoInventario = JSONArray()
        for (i in 0 until inventarioActual.length()) {
            if (i == item.sourceIndex) nuevoInventario.put(actualizado.toJson())
            else nuevoInventario.put(inventarioActual.get(i))
        }

        // The adjustment is logged as a zero-amount transaction at the head of the list. A delta
        // of 2 with motivo "Rotura" gives "(+2) - Rotura". A negative delta prints its own minus
        // sign.
        val nuevasTransacciones = JSONArray()
        nuevasTransacciones.put(
            CajaMovimiento(
                fecha = todayShortApp(),
                desc = "Ajuste Stock: ${actualizado.desc} (${if (delta >= 0) "+" else ""}$delta) - $motivo",
                tipo = "Ajuste",
                monto = 0.0
            ).toJson()
        )
        for (i in 0 until transaccionesActuales.length()) nuevasTransacciones.put(transaccionesActuales.get(i))

        // Both arrays go in the same PATCH body, so the stock change and its log entry are sent
        // together.
        return@withContext patchArrays(token, record.id, mapOf(
            "inventario" to nuevoInventario,
            "transacciones" to nuevasTransacciones
        ))
    }

    // ── Citas de Agenda ──────────────────────────────────────────────────────

    suspend fun saveCita(context: Context, token: String, cita: CitaAgenda): Boolean = withContext(Dispatchers.IO) {
        val record = fetchWorkspace(context, token) ?: return@withContext false
        val citasActuales = record.json.optJSONArray("citas") ?: JSONArray()
        val nuevasCitas = JSONArray()

        // A blank id becomes "CIT-" plus a random number from 1000 to 9999. A blank estado becomes
        // Pendiente.
        val normalized = cita.copy(
            id = cita.id.ifBlank { "CIT-${(1000..9999).random()}" },
            estado = cita.estado.ifBlank { "Pendiente" }
        )

        // Uses the same replace-or-prepend rule as saveInventarioItem. The index is the stored
        // position, which parseCitas keeps even after it sorts the list.
        if (normalized.sourceIndex >= 0 && normalized.sourceIndex < citasActuales.length()) {
            for (i in 0 until citasActuales.length()) {
                if (i == normalized.sourceIndex) nuevasCitas.put(normalized.toJson())
                else nuevasCitas.put(citasActuales.get(i))
            }
        } else {
            nuevasCitas.put(normalized.toJson())
            for (i in 0 until citasActuales.length()) {
                nuevasCitas.put(citasActuales.get(i))
            }
        }

        return@withContext patchArrays(token, record.id, mapOf("citas" to nuevasCitas))
    }

    /**
     * An index outside the stored array returns false without sending any request.
     */
    suspend fun deleteCita(context: Context, token: String, sourceIndex: Int): Boolean = withContext(Dispatchers.IO) {
        val record = fetchWorkspace(context, token) ?: return@withContext false
        val citasActuales = record.json.optJSONArray("citas") ?: JSONArray()
        if (sourceIndex < 0 || sourceIndex >= citasActuales.length()) return@withContext false

        val nuevasCitas = JSONArray()
        for (i in 0 until citasActuales.length()) {
            if (i != sourceIndex) nuevasCitas.put(citasActuales.get(i))
        }
        return@withContext patchArrays(token, record.id, mapOf("citas" to nuevasCitas))
    }

    // ── Transacciones de Caja ────────────────────────────────────────────────

    suspend fun addMovimiento(context: Context, token: String, movimiento: CajaMovimiento): Boolean = withContext(Dispatchers.IO) {
        val record = fetchWorkspace(context, token) ?: return@withContext false
        val transaccionesActuales = record.json.optJSONArray("transacciones") ?: JSONArray()
        
        val nuevasTransacciones = JSONArray()
        // The new movement is placed first and the old ones follow, which keeps the stored list
        // newest first.
        nuevasTransacciones.put(movimiento.toJson())
        for (i in 0 until transaccionesActuales.length()) {
            nuevasTransacciones.put(transaccionesActuales.get(i))
        }

        return@withContext patchArrays(token, record.id, mapOf("transacciones" to nuevasTransacciones))
    }

    // ── Ventas (POS) ─────────────────────────────────────────────────────────

    suspend fun processVenta(context: Context, token: String, cart: List<Pair<InventarioItem, Int>>): Boolean = withContext(Dispatchers.IO) {
        // An empty cart returns false before anything is fetched.
        if (cart.isEmpty()) return@withContext false
        val record = fetchWorkspace(context, token) ?: return@withContext false
        val inventarioActual = record.json.optJSONArray("inventario") ?: JSONArray()
        val transaccionesActuales = record.json.optJSONArray("transacciones") ?: JSONArray()

        // Descontar stock y registrar transacción en memoria
        // A product that sits in several cart lines is deducted their summed quantity. Entries
        // whose index matches no slot change no stock.
        val cantidadesPorSourceIndex = cart.groupBy({ it.first.sourceIndex }, { it.second }).mapValues { it.value.sum() }
        val nuevoInventario = JSONArray()
        for (i in 0 until inventarioActual.length()) {
            // A slot that is not a JSON object is copied unchanged. If a cart line points at such
            // a slot, it is rebuilt from an empty object, so it gets default fields and stock 0.
            val obj = inventarioActual.optJSONObject(i) ?: JSONObject()
            val qty = cantidadesPorSourceIndex[i]
            if (qty != null) {
                // As in ajustarStock, the deduction starts from the stored stock, and the result
                // is floored at 0.
                val old = inventarioFromJson(obj, i)
                nuevoInventario.put(old.copy(stock = maxOf(0, old.stock - qty)).toJson())
            } else {
                nuevoInventario.put(inventarioActual.get(i))
            }
        }

        // The total uses the caller's prices, not the stored ones. For example, 2 × 15.0 plus 1 ×
        // 40.0 gives 70.0.
        val totalVenta = cart.sumOf { (item, qty) -> item.precio * qty }
        val nuevasTransacciones = JSONArray()
        // The description counts cart lines, not units: two lines of 3 units each give "2 art.".
        nuevasTransacciones.put(CajaMovimiento(
            fecha = todayShortApp(),
            desc = "Venta POS - ${cart.size} art.",
            tipo = "Ingreso",
            monto = totalVenta
        ).toJson())
        for (i in 0 until transaccionesActuales.length()) nuevasTransacciones.put(transaccionesActuales.get(i))

        return@withContext patchArrays(token, record.id, mapOf(
            "inventario" to nuevoInventario,
            "transacciones" to nuevasTransacciones
        ))
    }

    // ── Helpers Internos ─────────────────────────────────────────────────────

    private suspend fun patchArrays(token: String, recordId: String, arrays: Map<String, JSONArray>): Boolean = withContext(Dispatchers.IO) {
        // Only the given fields appear in the body, so the record's other arrays are not sent.
        val body = JSONObject().apply {
            arrays.forEach { (field, value) -> put(field, value) }
        }
        val request = Request.Builder()
            .url("${ServerSettings.backendUrl}/api/collections/app_workspace/records/$recordId")
            .header("Authorization", "Bearer $token")
            .patch(body.toString().toRequestBody(jsonMedia))
            .build()
        // The result is just the 2xx status; the response body is not read.
        client.newCall(request).execute().use { response ->
            response.isSuccessful
        }
    }

    /**
     * Entries that are not objects are skipped. Missing fields get placeholder text. Patients
     * carry no sourceIndex, so they cannot be edited by position through this repository.
     */
    internal fun parsePacientes(arr: JSONArray): List<Paciente> {
        val result = mutableListOf<Paciente>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            result.add(Paciente(
                doc = obj.optString("doc", "S/N"),
                nombre = obj.optString("nombre", "Sin nombre"),
                ocupacion = obj.optString("ocupacion", "Paciente"),
                tel = obj.optString("tel", "S/N"),
                mail = obj.optString("mail", "S/N"),
                visita = obj.optString("visita", "-"),
                foto = obj.optString("foto", "")
            ))
        }
        return result
    }

    /**
     * The loop index, not the count of parsed items, becomes sourceIndex. A skipped non-object
     * entry therefore leaves a gap, and later items still point at their real stored slots.
     */
    internal fun parseInventario(arr: JSONArray): List<InventarioItem> {
        val result = mutableListOf<InventarioItem>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            result.add(inventarioFromJson(obj, i))
        }
        return result
    }

    /**
     * Each text field tries the short key first and then the long legacy key. Stock and prices
     * fall back to 0.
     */
    private fun inventarioFromJson(obj: JSONObject, sourceIndex: Int): InventarioItem {
        return InventarioItem(
            cod = obj.optString("cod", obj.optString("codigo", "")),
            desc = obj.optString("desc", obj.optString("descripcion", "")),
            cat = obj.optString("cat", obj.optString("categoria", "Armazones")),
            stock = obj.optInt("stock", 0),
            precio = obj.optDouble("precio", 0.0),
            costo = obj.optDouble("costo", 0.0),
            proveedor = obj.optString("proveedor", ""),
            marca = obj.optString("marca", ""),
            sourceIndex = sourceIndex
        )
    }

    private fun parseCitas(arr: JSONArray): List<CitaAgenda> {
        val result = mutableListOf<CitaAgenda>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            result.add(CitaAgenda(
                id = obj.optString("id", "CIT-${(1000..9999).random()}"),
                pacDoc = obj.optString("pacDoc"),
                pacNombre = obj.optString("pacNombre", "Desconocido"),
                fecha = obj.optString("fecha", todayIsoApp()),
                hora = obj.optString("hora", "10:00"),
                motivo = obj.optString("motivo"),
                estado = obj.optString("estado", "Pendiente"),
                sourceIndex = i
            ))
        }
        // fecha and hora are compared as text. sourceIndex still records each appointment's stored
        // position after sorting.
        return result.sortedWith(compareBy<CitaAgenda> { it.fecha }.thenBy { it.hora })
    }

    /**
     * A missing fecha defaults to today in the "dd MMM yyyy" form, not the ISO form that
     * appointments use.
     */
    private fun parseTransacciones(arr: JSONArray): List<CajaMovimiento> {
        val result = mutableListOf<CajaMovimiento>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            result.add(CajaMovimiento(
                fecha = obj.optString("fecha", todayShortApp()),
                desc = obj.optString("desc"),
                tipo = obj.optString("tipo", "Ingreso"),
                monto = obj.optDouble("monto", 0.0),
                sourceIndex = i
            ))
        }
        return result
    }

    private fun parsePedidos(arr: JSONArray): List<PedidoResumen> {
        val result = mutableListOf<PedidoResumen>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val total = obj.optDouble("total", 0.0)
            val abono = obj.optDouble("abono", 0.0)
            // A stored saldo wins, even when it is zero. Otherwise saldo is total minus abono
            // floored at 0: total 100 with abono 30 gives 70, and with abono 120 gives 0.
            val saldo = if (obj.has("saldo")) obj.optDouble("saldo", 0.0) else maxOf(0.0, total - abono)
            result.add(PedidoResumen(
                id = obj.optString("id"),
                pacNombre = obj.optString("pacNombre"),
                estado = obj.optString("estado"),
                total = total,
                abono = abono,
                saldo = saldo
            ))
        }
        return result
    }
}

/**
 * Read-only summary of one stored pedido: what is still owed on it is saldo.
 */
data class PedidoResumen(
    val id: String,
    val pacNombre: String,
    val estado: String,
    val total: Double,
    val abono: Double,
    val saldo: Double
)

/**
 * sourceIndex is not written, so an item's position is never stored and only comes from where it
 * sits in the array.
 */
fun InventarioItem.toJson(): JSONObject = JSONObject()
    .put("cod", cod).put("desc", desc).put("cat", cat).put("stock", stock).put("precio", precio).put("costo", costo).put("proveedor", proveedor).put("marca", marca)

/**
 * Applies the same id and estado defaults as saveCita, so a CitaAgenda serialized without going
 * through saveCita still gets them.
 */
fun CitaAgenda.toJson(): JSONObject = JSONObject()
    .put("id", id.ifBlank { "CIT-${(1000..9999).random()}" })
    .put("pacDoc", pacDoc)
    .put("pacNombre", pacNombre)
    .put("fecha", fecha)
    .put("hora", hora)
    .put("motivo", motivo)
    .put("estado", estado.ifBlank { "Pendiente" })

/**
 * sourceIndex is left out, as with inventory items.
 */
fun CajaMovimiento.toJson(): JSONObject = JSONObject()
    .put("fecha", fecha)
    .put("desc", desc)
    .put("tipo", tipo)
    .put("monto", monto)

/**
 * Locale.US always uses a dot as the decimal separator and adds no grouping, so 1234.5 gives
 * "$1234.50".
 */
fun moneyApp(value: Double): String = "$" + String.format(Locale.US, "%.2f", value)

/**
 * The pattern is fixed; the device locale only affects how the digits are rendered.
 */
fun todayIsoApp(): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

/**
 * The Spanish locale gives Spanish month abbreviations. The same pattern and locale are used by
 * Calendar.asAppDate.
 */
fun todayShortApp(): String =
    SimpleDateFormat("dd MMM yyyy", Locale("es", "ES")).format(Date())

/**
 * Both moneyApp functions would compile to the same static JVM signature, so the extension needs a
 * different JVM name.
 */
@JvmName("moneyAppOf")
fun Double.moneyApp(): String = moneyApp(this)

/**
 * Accepts a comma as the decimal separator: "12,5" gives 12.5. Text that is no number gives null.
 */
fun toDoubleOrNullApp(value: String): Double? = value.trim().replace(',', '.').toDoubleOrNull()

/** The same parse, with 0.0 for text that is no number. */
fun String.toDoubleOrZeroApp(): Double = toDoubleOrNullApp(this) ?: 0.0

/** The date in the form todayShortApp() gives, e.g. "18 dic 2026". */
fun Calendar.asAppDate(): String = SimpleDateFormat("dd MMM yyyy", Locale("es", "ES")).format(time)
