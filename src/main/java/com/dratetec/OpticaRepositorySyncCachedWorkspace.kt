/*
 * Merges the locally cached clinical records, orders and transactions with the remote workspace,
 * joining each pair of arrays by id, and uploads the result as one patch. Clinical records whose
 * id is among the deleted keys are dropped from both sides before merging. The patch carries the
 * fetched workspace and, for each array, its remote and merged contents. The merge is saved
 * locally, and the deleted keys are cleared, only when the patch succeeded and the stored arrays
 * were not changed meanwhile.
 */
package com.dratetec

import android.content.Context
import org.json.JSONObject

internal suspend fun OpticaRepository.syncCachedWorkspaceWork(context: Context, token: String): Boolean {
    val workspaceRef = workspaceRef(context)
        // A blank token fails the sync. Nothing pending counts as success, so callers treat the
        // workspace as synced.
        if (token.isBlank()) return false
        if (!hasPending(context, workspaceRef)) return true

        // Deleted keys are tracked only for clinical records; orders and transactions reach the
        // merge unfiltered.
        val deletedFichaKeys = loadDeletedExpedienteKeys(context, workspaceRef, "fichas_clinicas")
        val localFichasRaw = loadArray(context, workspaceRef, "fichas_clinicas")
        val localPedidosRaw = loadArray(context, workspaceRef, "pedidos")
        val localTransaccionesRaw = loadArray(context, workspaceRef, "transacciones")

        val localFichas = filterArrayExcludingDeletedKeys(localFichasRaw, "id", deletedFichaKeys)
        // A failed fetch returns false before anything is written, so the stored arrays and the
        // deleted keys stay as they were.
        val remote = fetchWorkspace(context, token) ?: return false
        val remoteFichasRaw = jsonArray(remote.recordJson, "fichas_clinicas")
        val remotePedidosRaw = jsonArray(remote.recordJson, "pedidos")
        val remoteTransaccionesRaw = jsonArray(remote.recordJson, "transacciones")
        // The remote copy is filtered as well, so a record deleted locally cannot come back
        // through the merge.
        val remoteFichas = filterArrayExcludingDeletedKeys(remoteFichasRaw, "id", deletedFichaKeys)

        val mergedFichas = mergeById(localFichas, remoteFichas, "id")
        val mergedPedidos = mergeById(localPedidosRaw, remotePedidosRaw, "id")
        val mergedTransacciones = mergeById(localTransaccionesRaw, remoteTransaccionesRaw, "id")

        // Each version is the module's version plus one, e.g. 7 becomes 8: the record's own, as no
        // local copy of it is stored. Transacciones gets no timestamp or version field.
        val body = JSONObject()
            .put("fichas_clinicas", mergedFichas)
            .put("fichas_updated_at", nowIsoUtcForWorkspaceDelta())
            .put("fichas_version", maxOf(currentModuleVersion(context, workspaceRef, "fichas"), remote.recordJson.optInt("fichas_version")) + 1)
            .put("pedidos", mergedPedidos)
            .put("pedidos_updated_at", nowIsoUtcForWorkspaceDelta())
            .put("pedidos_version", maxOf(currentModuleVersion(context, workspaceRef, "pedidos"), remote.recordJson.optInt("pedidos_version")) + 1)
            .put("transacciones", mergedTransacciones)

        val patched = patchWorkspaceSafely(
            context = context,
            token = token,
            workspace = remote,
            payloadJson = body,
            safetyChecks = listOf(
                Triple("fichas_clinicas", remoteFichas, mergedFichas),
                Triple("pedidos", remotePedidosRaw, mergedPedidos),
                Triple("transacciones", remoteTransaccionesRaw, mergedTransacciones)
            )
        )
        // A save that landed while this upload ran stays as stored and pending: the merge is
        // written back, and the sync counts as done, only while the arrays are still those read.
        val unchanged = storedArraysUnchanged(context, workspaceRef, mapOf(
            "fichas_clinicas" to localFichasRaw, "pedidos" to localPedidosRaw, "transacciones" to localTransaccionesRaw
        ))
        if (patched && unchanged) {
            saveArray(context, workspaceRef, "fichas_clinicas", mergedFichas)
            saveArray(context, workspaceRef, "pedidos", mergedPedidos)
            saveArray(context, workspaceRef, "transacciones", mergedTransacciones)

            // Cleared only after a successful, unsuperseded write, so a failed or overtaken sync
            // keeps filtering those records on its next attempt.
            clearDeletedExpedienteKeys(context, workspaceRef, "fichas_clinicas")
        }
        return patched && unchanged
    }
