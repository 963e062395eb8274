package com.dratetec

/**
 * Private at top level, so visible only inside this file.
 */
private enum class FaceShape { REDONDO, OVALADO, CUADRADO, CORAZON, ALARGADO }
