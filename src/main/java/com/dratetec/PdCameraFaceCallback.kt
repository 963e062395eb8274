/*
 * Reduces the detected faces to one PD result, computed from the largest face against a reference
 * face width, and delivers it to the callback through the given executor.
 */
package com.dratetec

import com.google.mlkit.vision.face.Face
import java.util.concurrent.Executor

/** Face-detection listener: picks the largest detected face and routes the computed [PdCameraResult]. */
internal class PdCameraFaceCallback(
    private val referenceFaceWidthMm: Float,
    private val mainExecutor: Executor,
    private val onResult: (PdCameraResult) -> Unit,
) : (List<Face>) -> Unit {
    override fun invoke(faces: List<Face>) {
        // An empty list yields null here, which selects the zero-valued "no face" result with its
        // flag set to false.
        val face = faces.maxByOrNull { it.boundingBox.width() * it.boundingBox.height() }
        val result = face?.let { calculatePdFromFace(it, referenceFaceWidthMm) }
            ?: PdCameraResult(0f, 0f, 0f, "Sin rostro", "No se detecta rostro. Mejore la iluminación y centre el rostro.", false)
        // onResult is always dispatched through mainExecutor rather than called directly.
        mainExecutor.execute { onResult(result) }
    }
}
