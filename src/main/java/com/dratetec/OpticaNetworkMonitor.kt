/*
 * Keeps an app-wide online/offline flag in a StateFlow, fed by a ConnectivityManager callback, an
 * immediate check after registration and a main-thread poll every 2.5 seconds. Call start first:
 * until a context is stored, refreshNow returns false and leaves the flag unchanged. Callback
 * updates and polls use the same rule, which requires the internet capability plus either
 * validation or a Wi-Fi, cellular or Ethernet transport.
 */
package com.dratetec

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.util.Log

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object OpticaNetworkMonitor {

    private const val TAG = "OPTICA_NETWORK"
    private const val POLL_MS = 2500L

    /**
     * Starts false, so observers see offline until the first refresh or callback.
     */
    private val _isOnline = MutableStateFlow(false)
    val isOnline: StateFlow<Boolean> = _isOnline

    private var connectivityManager: ConnectivityManager? = null
    private var callback: ConnectivityManager.NetworkCallback? = null
    private val handler = Handler(Looper.getMainLooper())
    private var appContext: Context? = null
    /**
     * Stops a second call to start from registering another callback and starting a second poll
     * chain.
     */
    private var registered = false

    fun start(context: Context) {
        appContext = context.applicationContext

        // On a repeat call, only the stored context is replaced and the current state is read
        // again.
        if (registered) {
            refreshNow()
            return
        }

        val cm = appContext!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager = cm

        callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.d(TAG, "Red disponible")
                refreshNow()
            }

            override fun onLost(network: Network) {
                Log.d(TAG, "Red perdida")
                refreshNow()
            }

            override fun onUnavailable() {
                Log.d(TAG, "Red no disponible")
                _isOnline.value = false
            }

            // Applies the same rule as isInternetAvailable to the capabilities the callback
            // delivers, so the flag can be set without a new query.
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                val online = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ||
                                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                Log.d(TAG, "Cambio de capacidades. online=$online")
                _isOnline.value = online
            }
        }

        // If the default-network callback cannot be registered, a callback for any network with
        // internet capability is tried instead. If both fail, the poll still keeps the flag
        // current.
        try {
            cm.registerDefaultNetworkCallback(callback!!)
        } catch (e: Exception) {
            Log.e(TAG, "No se pudo registrar default callback. Se usará NetworkRequest.", e)
            try {
                val request = NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build()
                cm.registerNetworkCallback(request, callback!!)
            } catch (e2: Exception) {
                Log.e(TAG, "No se pudo registrar NetworkRequest callback.", e2)
            }
        }

        // Set even when both registrations failed, so later calls never retry registration.
        registered = true
        refreshNow()

        // Removing the pending poll first leaves only one poll scheduled.
        handler.removeCallbacks(pollRunnable)
        handler.postDelayed(pollRunnable, POLL_MS)
    }

    private val pollRunnable = object : Runnable {
        override fun run() {
            refreshNow()
            // Reschedules itself, so the poll keeps running on the main looper, because nothing
            // here removes it.
            handler.postDelayed(this, POLL_MS)
        }
    }

    /**
     * Returns the value it has just published, so callers can act on it without reading the flow.
     */
    fun refreshNow(): Boolean {
        val context = appContext ?: return false
        val online = isInternetAvailable(context)
        _isOnline.value = online
        return online
    }

    fun isInternetAvailable(context: Context): Boolean {
        return try {
            val cm = context.applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            // No active network, or no capabilities for that network, counts as offline.
            val network = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(network) ?: return false

            val hasInternetCapability =
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)

            // For example, a Wi-Fi network that has the internet capability but is not yet
            // validated still counts as online.
            val validatedOrKnownTransport =
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ||
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)

            hasInternetCapability && validatedOrKnownTransport
        } catch (e: Exception) {
            Log.e(TAG, "No se pudo verificar internet", e)
            false
        }
    }
}
