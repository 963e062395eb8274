/*
 * Holds one workspace's dashboard figures and sync state. Every field has a default, so
 * DashboardWorkspaceInfo() gives zero counts, offline status and no pending sync.
 */
package com.dratetec

data class DashboardWorkspaceInfo(
    val workspaceId: String = "",
    val sucursalId: String = "",
    val clientName: String = "",
    val pacientes: Int = 0,
    val citas: Int = 0,
    val inventario: Int = 0,
    val cajaDiaria: Double = 0.0,
    val online: Boolean = false,
    val loadedFromLocal: Boolean = false,
    val pendingSync: Boolean = false,
    val syncMessage: String = ""
)
