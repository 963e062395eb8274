/*
 * A disposal result that does nothing, for effects with nothing to release.
 */
package com.dratetec

import androidx.compose.runtime.DisposableEffectResult

class DashboardScreenEmptyDisposable : DisposableEffectResult { override fun dispose() = Unit }
