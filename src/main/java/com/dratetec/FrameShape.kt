package com.dratetec

/**
 * Private at top level, so visible only inside this file.
 */
private enum class FrameShape { RECTANGULAR, REDONDO, OVALADO, CAT_EYE, AVIADOR }
