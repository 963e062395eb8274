/*
 * Bundles a fixed set of frame measurements into a DrawScope callback, usable wherever a draw
 * lambda is expected.
 */
package com.dratetec

import androidx.compose.ui.graphics.drawscope.DrawScope

class ArmazonCameraPhotoCardFrameOverlay(
    private val selectedShape: FrameShape,
    private val lensWidth: Float,
    private val lensHeight: Float,
    private val bridge: Float,
    private val pd: Float,
    private val frameScale: Float,
    private val frameOffsetY: Float
) : Function1<DrawScope, Unit> {
    /**
     * Forwards every stored value unchanged to drawTryOnFrameOverlay; the fields are immutable, so
     * new measurements need a new instance.
     */
    override operator fun invoke(drawScope: DrawScope) {
        drawScope.drawTryOnFrameOverlay(
            selectedShape,
            lensWidth,
            lensHeight,
            bridge,
            pd,
            frameScale,
            frameOffsetY
        )
    }
}
