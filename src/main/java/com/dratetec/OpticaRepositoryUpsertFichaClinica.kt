/*
 * Saves a clinical record locally and then starts its upload. The record is upserted into the
 * stored array by id, with editingSourceIndex passed through, and saved. The workspace is then
 * marked pending, and the user is shown status and notification messages.
 */
package com.dratetec

import android.content.Context

internal suspend fun OpticaRepository.upsertFichaClinicaWork(
        context: Context,
        ficha: FichaOptometrica,
        editingSourceIndex: Int?,
        token: String
    ): Boolean {
        attachContext(context)
        val workspaceRef = workspaceRef(context)
        val rawFichas = loadArray(context, workspaceRef, "fichas_clinicas")

        val merged = upsertObjectIntoArray(
            rawFichas,
            ficha.toJson(),
            "id",
            editingSourceIndex
        )

        saveArray(context, workspaceRef, "fichas_clinicas", merged)
        // Guardado local inmediato: el usuario recibe confirmación aunque falle internet.
        val expectedVersion = nextPendingVersion()
        setPending(context, workspaceRef, true)
        OpticaSyncStatusStore.marcarPendiente(context.applicationContext, "Ficha guardada localmente. Pendiente de subida.")
        OpticaSyncNotificationHelper.mostrarPendiente(context.applicationContext, "Ficha guardada. Se subirá automáticamente cuando haya internet.")
        scheduleBackgroundSync(context, token, expectedVersion)
        encolarSincronizacionPendiente(context, token, "ficha")
        // Always true: success means saved locally, whatever happens to the upload.
        return true
    }
