package com.dratetec

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

// Inventory's offline-first store: the selected branch's `inventario` is kept in the workspace cache
// (DrateTecWorkspaceCache, under the data layer's cache key), every change is saved there first and
// marked pending, then pushed to the branch's app_workspace record whenever the server answers.

private const val INVENTORY_TAG = "OPTICA_INVENTARIO"

/** The cached inventory and its pending state for one branch. */
private class InventoryCache(context: Context, ref: OpticaRepository.WorkspaceRef) {
    private val prefs = context.getSharedPreferences("DrateTecWorkspaceCache", Context.MODE_PRIVATE)
    private val id = OpticaRepository.cacheId(ref)

    val exists: Boolean get() = prefs.contains("inventario_$id")
    var inventario: JSONArray
        get() = JSONArray(prefs.getString("inventario_$id", null) ?: "[]")
        set(value) = prefs.edit().putString("inventario_$id", value.toString()).apply()
    /** Stock movements made here and not yet added to the server's transacciones. */
    var movimientos: JSONArray
        get() = JSONArray(prefs.getString("pending_movimientos_inventario_$id", null) ?: "[]")
        set(value) = prefs.edit().putString("pending_movimientos_inventario_$id", value.toString()).apply()
    var pending: Boolean
        get() = prefs.getBoolean("pending_inventario_$id", false)
        set(value) = prefs.edit().putBoolean("pending_inventario_$id", value).apply()
}

/** Pushes the cached inventory (and the stock movements made here) to the branch's record. */
suspend fun syncInventoryNow(context: Context, token: String): Boolean = withContext(Dispatchers.IO) {
    val cache = InventoryCache(context, OpticaRepository.workspaceRef(context))
    try {
        val record = OpticaRepository.fetchWorkspace(context, token) ?: return@withContext false
        val body = JSONObject().put("inventario", cache.inventario)
        val movimientos = cache.movimientos
        if (movimientos.length() > 0) {
            val remote = record.recordJson.optJSONArray("transacciones") ?: JSONArray()
            for (i in 0 until remote.length()) movimientos.put(remote.get(i))
            body.put("transacciones", movimientos)
        }
        val request = Request.Builder()
            .url("${ServerSettings.backendUrl}/api/collections/app_workspace/records/${record.recordId}")
            .header("Authorization", "Bearer $token")
            .patch(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        val ok = client.newCall(request).execute().use { it.isSuccessful }
        if (ok) {
            cache.movimientos = JSONArray()
            cache.pending = false
        }
        ok
    } catch (e: Exception) {
        Log.e(INVENTORY_TAG, "No se pudo sincronizar el inventario: ${e.message}")
        false
    }
}

/**
 * Pending local changes are pushed first and, while they can't be, the cache is what is shown;
 * otherwise the server's inventory replaces the cache. Null when neither can be had.
 */
internal suspend fun loadInventoryOfflineFirst(context: Context, token: String): InventoryFetchResult? =
    withContext(Dispatchers.IO) {
        val cache = InventoryCache(context, OpticaRepository.workspaceRef(context))
        if (cache.pending && !syncInventoryNow(context, token)) {
            return@withContext InventoryFetchResult(AppWorkspaceRepository.parseInventario(cache.inventario), true, true)
        }
        val remote = OpticaRepository.fetchWorkspace(context, token)?.recordJson?.let { it.optJSONArray("inventario") ?: JSONArray() }
        when {
            remote != null -> {
                cache.inventario = remote
                InventoryFetchResult(AppWorkspaceRepository.parseInventario(remote), false, false)
            }
            cache.exists -> InventoryFetchResult(AppWorkspaceRepository.parseInventario(cache.inventario), cache.pending, true)
            else -> null
        }
    }

/** Saves [array] locally as pending, tries to push it, and reports the outcome with [done]. */
private suspend fun commitInventory(context: Context, token: String, array: JSONArray, done: String): InventorySaveResult {
    val cache = InventoryCache(context, OpticaRepository.workspaceRef(context))
    cache.inventario = array
    cache.pending = true
    val synced = syncInventoryNow(context, token)
    val message = if (synced) "$done y sincronizado." else "$done localmente. Se sincronizará al volver la conexión."
    return InventorySaveResult(true, message, !synced, AppWorkspaceRepository.parseInventario(array))
}

/** A new product (sourceIndex -1) goes first; an edited one replaces its slot. */
internal suspend fun saveInventoryItemOfflineFirst(context: Context, token: String, item: InventarioItem): InventorySaveResult {
    val normalized = item.copy(
        cod = item.cod.ifBlank { "PRD-${System.currentTimeMillis().toString().takeLast(5)}" },
        desc = item.desc.ifBlank { "Producto sin descripción" }
    )
    val current = InventoryCache(context, OpticaRepository.workspaceRef(context)).inventario
    val updated = JSONArray()
    if (normalized.sourceIndex !in 0 until current.length()) updated.put(normalized.toJson())
    for (i in 0 until current.length()) {
        updated.put(if (i == normalized.sourceIndex) normalized.toJson() else current.get(i))
    }
    return commitInventory(context, token, updated, "Producto guardado")
}

/** Stock ± [delta] (never below 0) on the item's slot, logged as an "Ajuste" movement. */
internal suspend fun adjustInventoryStockOfflineFirst(
    context: Context,
    token: String,
    item: InventarioItem,
    delta: Int,
    motivo: String
): InventorySaveResult {
    val cache = InventoryCache(context, OpticaRepository.workspaceRef(context))
    val current = cache.inventario
    val slot = current.optJSONObject(item.sourceIndex)
        ?: return InventorySaveResult(false, "No se encontró el producto.", cache.pending, AppWorkspaceRepository.parseInventario(current))
    slot.put("stock", maxOf(0, slot.optInt("stock", 0) + delta))
    val movimientos = JSONArray().put(
        CajaMovimiento(
            desc = "Ajuste Stock: ${item.desc} (${if (delta >= 0) "+" else ""}$delta) - $motivo",
            tipo = "Ajuste",
            monto = 0.0
        ).toJson()
    )
    val earlier = cache.movimientos
    for (i in 0 until earlier.length()) movimientos.put(earlier.get(i))
    cache.movimientos = movimientos
    return commitInventory(context, token, current, "Stock actualizado")
}

internal suspend fun deleteInventoryItemOfflineFirst(context: Context, token: String, item: InventarioItem): InventorySaveResult {
    val current = InventoryCache(context, OpticaRepository.workspaceRef(context)).inventario
    val updated = JSONArray()
    for (i in 0 until current.length()) if (i != item.sourceIndex) updated.put(current.get(i))
    return commitInventory(context, token, updated, "Producto eliminado")
}
