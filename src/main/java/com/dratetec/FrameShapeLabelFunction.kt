package com.dratetec

/** Renders a [FrameShape] as its human-readable label. */
internal object FrameShapeLabelFunction : (FrameShape) -> CharSequence {
    /**
     * Wraps frameShapeLabel so it fits wherever a function value is expected.
     */
    override fun invoke(shape: FrameShape): CharSequence = frameShapeLabel(shape)
}
