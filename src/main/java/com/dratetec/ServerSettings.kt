package com.dratetec

/**
 * The two servers the app talks to, each read here alone: the PocketBase backend and the update
 * server. The JVM system properties `dratetec.backend.url` and `dratetec.updates.url` point them
 * elsewhere (runs and tests here point them at the replacement on this machine).
 */
object ServerSettings {
    val backendUrl: String get() = System.getProperty("dratetec.backend.url", "https://api.example")
    val updatesUrl: String get() = System.getProperty("dratetec.updates.url", "https://updates.example")
}
