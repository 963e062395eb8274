package com.dratetec

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource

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
