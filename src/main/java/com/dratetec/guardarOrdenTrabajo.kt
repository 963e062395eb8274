/*
 * Saves a work order into the cached workspace's "pedidos" array and, for new orders, adds ledger
 * entries to "transacciones" before uploading. The order's payments are filled in first, then the
 * order is upserted. Both arrays are saved, the workspace is marked pending, and the flag is
 * cleared only after a successful sync.
 */
package com.dratetec

import android.content.Context
import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray

suspend fun guardarOrdenTrabajo(
    context: Context,
    token: String,
    orden: OrdenTrabajo,
    editingSourceIndex: Int?
): Boolean = withContext(Dispatchers.IO) {
    OpticaRepository.attachContext(context)
    try { ensureFreshDataWorkspace(context, token, false) } catch (e: Exception) { Log.e("OPTICA_REPO", "Guardando orden en cache", e) }

    val ref = OpticaRepository.workspaceRef(context)
    val pedidos = OpticaRepository.loadArray(context, ref, "pedidos")
    val transacciones = OpticaRepository.loadArray(context, ref, "transacciones")
    // An order with a positive abono but no recorded payments gets one payment entry so its pagos
    // match the abono; for example, abono 50 with empty pagos becomes a single 50 payment noted
    // "Abono inicial".
    val ordenParaGuardar = if (orden.abono > 0 && orden.pagos.isEmpty()) {
        orden.copy(
            pagos = listOf(
                PagoOrden(
                    monto = orden.abono,
                    metodo = orden.pago,
                    nota = "Abono inicial"
                )
            )
        )
    } else {
        orden
    }

    // The saved order is matched by its "id" key or by editingSourceIndex, and placed in the array
    // as a replacement or a new entry.
    val nextPedidos = OpticaRepository.upsertObjectIntoArray(
        pedidos,
        ordenParaGuardar.toJson(),
        "id",
        editingSourceIndex
    )

    // Transactions are only logged for new orders, not edits
    val nextTransacciones = JSONArray()
    // A null index marks a new order. An "Orden" entry for the total comes first, followed by an
    // "Ingreso" entry when abono is positive, and both precede the older transactions.
    if (editingSourceIndex == null) {
        nextTransacciones.put(
            OpticaRepository.transaccionJson(
                "Orden",
                "📝 Orden Creada: ${orden.id} (${orden.pacNombre})",
                orden.total
            )
        )
        if (orden.abono > 0) {
            nextTransacciones.put(
                OpticaRepository.transaccionJson(
                    "Ingreso",
                    "💰 Abono Inicial - Orden ${orden.id}",
                    orden.abono
                )
            )
        }
    }
    for (i in 0 until transacciones.length()) {
        nextTransacciones.put(transacciones.get(i))
    }

    OpticaRepository.saveArray(context, ref, "pedidos", nextPedidos)
    OpticaRepository.saveArray(context, ref, "transacciones", nextTransacciones)
    OpticaRepository.setPending(context, ref, true)

    // A failed sync leaves the workspace marked pending, yet the function still returns true.
    if (OpticaRepository.syncCachedWorkspace(context, token)) {
        OpticaRepository.setPending(context, ref, false)
    }
    true
}
