/*
 * Draws a face-alignment guide scaled to the canvas: a white oval outline, a white horizontal eye
 * line and a blue vertical center line.
 */
package com.dratetec

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

object CameraFaceGuideOverlayDraw : Function1<DrawScope, Unit> {
    override operator fun invoke(drawScope: DrawScope) {
        // Every position is a fraction of the draw size, so the guide stretches with the canvas;
        // on 1000×2000 the oval spans x 220–780, y 360–1600.
        val width = drawScope.size.width
        val height = drawScope.size.height
        // Face outline, eye line and vertical center line
        drawScope.drawOval(
            color = Color.White.copy(alpha = 0.72f),
            topLeft = Offset(width * 0.22f, height * 0.18f),
            size = Size(width * 0.56f, height * 0.62f),
            style = Stroke(width = 3f, cap = StrokeCap.Round)
        )
        // Eye line sits at 42% of the height, from x 34% to 66%, inside the oval.
        drawScope.drawLine(
            color = Color.White.copy(alpha = 0.72f),
            start = Offset(width * 0.34f, height * 0.42f),
            end = Offset(width * 0.66f, height * 0.42f),
            strokeWidth = 3f,
            cap = StrokeCap.Round
        )
        // Center line at x 50% runs from 22% to 74% of the height, inside the oval's 18%–80% span.
        drawScope.drawLine(
            color = ToolBlue.copy(alpha = 0.86f),
            start = Offset(width * 0.5f, height * 0.22f),
            end = Offset(width * 0.5f, height * 0.74f),
            strokeWidth = 2f,
            cap = StrokeCap.Round
        )
    }
}
