/*
 * Renders the corporate domain card as a lazy list item, binding its text to shared state and
 * saving it through the repository in a coroutine on the given scope. A save marks saving and
 * clears the old message, awaits the repository's (ok, message) pair, then shows that message and
 * bumps the reload counter only on success.
 */
package com.dratetec

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DominioCorporativoItem(
    private val dominio: MutableState<String>,
    private val isSaving: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val token: String,
    private val prefs: SharedPreferences,
    private val message: MutableState<String>,
    private val messageIsError: MutableState<Boolean>,
    private val license: MutableState<LicenseInfoUsuarios>,
    private val reloadKey: MutableIntState
) {
    @Composable
    fun LazyItemScope.Content() {
        DominioCorporativoCard(
            value = dominio.value,
            isSaving = isSaving.value,
            onValueChange = remember(dominio) { { value: String -> dominio.value = value } },
            onSave = {
                scope.launch {
                    isSaving.value = true
                    message.value = ""
                    messageIsError.value = false
                    // License and domain are read when the coroutine runs, so the latest typed
                    // value is the one saved.
                    val (ok, msg) = GestionUsuariosRepository.guardarDominio(
                        token,
                        license.value,
                        dominio.value,
                        prefs
                    )
                    isSaving.value = false
                    message.value = msg
                    messageIsError.value = !ok
                    if (ok) reloadKey.intValue = reloadKey.intValue + 1
                }
            }
        )
    }
}
