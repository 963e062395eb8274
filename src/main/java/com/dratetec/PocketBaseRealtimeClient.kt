package com.dratetec

import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * PocketBase realtime over server-sent events: GET /api/realtime opens the stream, whose first
 * event (PB_CONNECT) names the client; POST /api/realtime subscribes it to the topics (e.g.
 * "app_workspace/<record id>"). Every later event calls onEvent; onStatus hears the connection's
 * state. A dropped stream reconnects after a growing pause until disconnect() is called.
 */
class PocketBaseRealtimeClient(
    private val baseUrl: String,
    private val token: String,
    private val topics: List<String>,
    private val onEvent: () -> Unit,
    private val onStatus: (String) -> Unit = {}
) {
    private val client = OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build()
    @Volatile private var stopped = false
    @Volatile private var call: Call? = null
    private var thread: Thread? = null

    @Synchronized
    fun connect() {
        if (thread != null || stopped) return
        thread = Thread({ run() }, "pocketbase-realtime").apply { isDaemon = true; start() }
    }

    private fun run() {
        var pause = 1_000L
        while (!stopped) {
            try {
                onStatus("conectando")
                listen { pause = 1_000L }
            } catch (e: Exception) {
                if (!stopped) onStatus("error ${e.message.orEmpty()}")
            }
            if (stopped) break
            try { Thread.sleep(pause) } catch (_: InterruptedException) { break }
            pause = (pause * 2).coerceAtMost(30_000L)
        }
    }

    private fun listen(onConnected: () -> Unit) {
        val request = Request.Builder().url("$baseUrl/api/realtime")
            .header("Accept", "text/event-stream")
            .header("Authorization", "Bearer $token")
            .get().build()
        val current = client.newCall(request)
        call = current
        if (stopped) current.cancel()
        current.execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
            val source = response.body?.source() ?: return
            var event = ""
            val data = StringBuilder()
            while (!stopped) {
                val line = source.readUtf8Line() ?: break
                when {
                    line.isEmpty() -> {
                        if (event.isNotEmpty() || data.isNotEmpty()) dispatch(event, data.toString(), onConnected)
                        event = ""
                        data.setLength(0)
                    }
                    line.startsWith("event:") -> event = line.removePrefix("event:").trim()
                    line.startsWith("data:") -> data.append(line.removePrefix("data:").trim())
                }
            }
        }
    }

    private fun dispatch(event: String, data: String, onConnected: () -> Unit) {
        if (event == "PB_CONNECT") {
            val clientId = JSONObject(data).optString("clientId")
            onStatus("conectado $clientId")
            subscribe(clientId)
            onConnected()
            onStatus("suscrito")
            return
        }
        onStatus("evento ${runCatching { JSONObject(data).optString("action") }.getOrDefault("")}")
        onEvent()
    }

    private fun subscribe(clientId: String) {
        val body = JSONObject().put("clientId", clientId).put("subscriptions", JSONArray(topics))
        val request = Request.Builder().url("$baseUrl/api/realtime")
            .header("Authorization", "Bearer $token")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("suscripción HTTP ${response.code}")
        }
    }

    /** Stops reconnecting and closes the stream; calling it again does nothing. */
    fun disconnect() {
        if (stopped) return
        stopped = true
        call?.cancel()
        thread?.interrupt()
        onStatus("desconectado")
    }
}
