package com.dratetec

import android.content.ComponentName
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import pocketbase.PocketBaseServer

/**
 * A device creates the manifest's start-up provider (WorkManager's initializer) before the app
 * starts; Robolectric creates it when it is first asked for, so this asks before the activity starts.
 */
class StartupProvidersRule : ExternalResource() {
    override fun before() {
        ApplicationProvider.getApplicationContext<Context>().contentResolver
            .acquireContentProviderClient("com.dratetec.androidx-startup")?.close()
    }
}

/**
 * createComposeRule() hosts a screen in androidx's ComponentActivity, which only the test manifest
 * (an AAR's, not merged here) declares; this declares it before that rule starts it.
 */
class ComposeHostRule : ExternalResource() {
    override fun before() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
    }
}

/** Starts the PocketBase replacement (stubs/pocketbase) and points the app's server settings at it. */
class BackendRule : ExternalResource() {
    lateinit var server: PocketBaseServer

    override fun before() {
        server = PocketBaseServer.start()
        System.setProperty("dratetec.backend.url", server.baseUrl())
        System.setProperty("dratetec.updates.url", server.baseUrl())
    }

    override fun after() = server.stop()
}

/** Gives the device's active network internet that Android has validated, or internet it has not. */
fun setValidatedInternet(validated: Boolean) {
    val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
}
