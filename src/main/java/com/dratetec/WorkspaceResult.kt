package com.dratetec

import org.json.JSONArray
import org.json.JSONObject

/**
 * The JSONObject is held by reference, so copy() results share it and see each other's mutations.
 * recordJson is the downloaded record; the other fields are its parts as the list fetch reads them.
 */
internal data class WorkspaceResult(
    val recordId: String,
    val recordJson: JSONObject = JSONObject(),
    val updated: String = "",
    val fichas: JSONArray = JSONArray(),
    val pedidos: JSONArray = JSONArray(),
    val transacciones: JSONArray = JSONArray(),
    val configuracion: JSONObject = JSONObject()
)

internal fun JSONObject.toWorkspaceResult(): WorkspaceResult = WorkspaceResult(
    recordId = optString("id"),
    recordJson = this,
    updated = optString("updated"),
    fichas = OpticaRepository.jsonArray(this, "fichas_clinicas"),
    pedidos = OpticaRepository.jsonArray(this, "pedidos"),
    transacciones = OpticaRepository.jsonArray(this, "transacciones"),
    configuracion = OpticaRepository.jsonObjectFlexible(this, "configuracion")
)
