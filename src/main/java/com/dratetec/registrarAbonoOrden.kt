package com.dratetec

import android.content.Context
import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray

suspend fun registrarAbonoOrden(
    context: Context,
    monto: Double,
    token: String,
    metodo: String,
    nota: String,
    orden: OrdenTrabajo
): Boolean = withContext(Dispatchers.IO) {
    OpticaRepository.attachContext(context)
    // Zero or negative amounts are rejected before any refresh or write.
    if (monto <= 0) return@withContext false
    try { ensureFreshDataWorkspace(context, token, false) } catch (e: Exception) { Log.e("OPTICA_REPO", "Guardando abono en cache", e) }

    val ref = OpticaRepository.workspaceRef(context)
    val pedidos = OpticaRepository.loadArray(context, ref, "pedidos")
    val transacciones = OpticaRepository.loadArray(context, ref, "transacciones")
    val nextPedidos = JSONArray()
    var encontrada = false
    // What the order could still take of monto: the payment entry and the cash movement record it.
    var aplicado = 0.0
    val pagoRegistrado = PagoOrden(
        monto = monto,
        metodo = metodo.ifBlank { "Efectivo" },
        nota = nota
    )

    for (i in 0 until pedidos.length()) {
        // Entries that are not JSON objects are skipped and so are not carried into the saved
        // list.
        val obj = pedidos.optJSONObject(i) ?: continue
        val pedido = ordenFromJson(obj, i)
        // Matches by stored position when sourceIndex is non-negative, or by id. Every matching
        // entry receives the payment.
        val esIndice = orden.sourceIndex >= 0 && i == orden.sourceIndex
        val esId = pedido.id == orden.id
        if (esIndice || esId) {
            // The paid amount never exceeds the order total
            val nuevoAbono = (pedido.abono + monto).coerceAtMost(pedido.total)
            // Example: total 100, abono 80, monto 30 gives nuevoAbono 100 and saldo 0. The
            // payment and the transaction below record the 20 applied.
            val nuevoSaldo = (pedido.total - nuevoAbono).coerceAtLeast(0.0)
            aplicado = nuevoAbono - pedido.abono
            nextPedidos.put(
                pedido.copy(
                    abono = nuevoAbono,
                    saldo = nuevoSaldo,
                    pago = if (metodo.isNotBlank()) metodo else pedido.pago,
                    pagos = pedido.pagos + pagoRegistrado.copy(monto = aplicado)
                ).toJson()
            )
            encontrada = true
        } else {
            nextPedidos.put(obj)
        }
    }
    // With no matching order, or one already paid in full, nothing is saved and the call returns false.
    if (!encontrada || aplicado <= 0.0) return@withContext false

    val nextTransacciones = JSONArray()
    nextTransacciones.put(
        OpticaRepository.transaccionJson(
            "Ingreso",
            "💰 Abono - Orden ${orden.id} (${orden.pacNombre})",
            aplicado
        ).put("metodo", metodo).put("nota", nota)
    )
    for (i in 0 until transacciones.length()) {
        nextTransacciones.put(transacciones.get(i))
    }

    OpticaRepository.saveArray(context, ref, "pedidos", nextPedidos)
    OpticaRepository.saveArray(context, ref, "transacciones", nextTransacciones)
    OpticaRepository.setPending(context, ref, true)

    if (OpticaRepository.syncCachedWorkspace(context, token)) {
        OpticaRepository.setPending(context, ref, false)
    }
    true
}
