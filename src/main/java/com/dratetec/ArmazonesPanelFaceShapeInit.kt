/*
 * Creates a new Compose string state whose initial face-shape text is "OVALADO" on each call.
 */
package com.dratetec

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object ArmazonesPanelFaceShapeInit : Function0<MutableState<String>> {
    override operator fun invoke(): MutableState<String> {
        return mutableStateOf("OVALADO")
    }
}
