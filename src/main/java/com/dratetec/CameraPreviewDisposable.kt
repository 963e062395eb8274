/*
 * Implements the dispose step of a Compose DisposableEffect, so the release work runs when the
 * owning effect is disposed. Each release step sits in its own try block, so a failure in one is
 * only logged and the later steps still run.
 */
package com.dratetec

import android.content.Context
import android.util.Log
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import com.google.mlkit.vision.face.FaceDetector
import java.util.concurrent.ExecutorService

// Releases the face detector, the analyzer executor and the camera bindings when the preview leaves composition.
internal class CameraPreviewDisposable(
    private val detector: FaceDetector,
    private val analyzerExecutor: ExecutorService,
    private val context: Context
) : DisposableEffectResult {
    override fun dispose() {
        try { detector.close() } catch (e: Exception) { Log.e("CARTILLA", "Error cerrando detector", e) }
        // shutdown stops new analysis tasks from being accepted but does not wait for queued ones
        // to finish.
        try { analyzerExecutor.shutdown() } catch (e: Exception) { Log.e("CARTILLA", "Error cerrando executor", e) }
        // getInstance returns a future, and get() blocks until the camera provider is available
        // before all use cases are unbound.
        try { ProcessCameraProvider.getInstance(context).get().unbindAll() }
        catch (e: Exception) { Log.e("CARTILLA", "Error liberando cámara", e) }
    }
}
