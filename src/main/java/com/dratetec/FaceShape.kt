package com.dratetec

/**
 * Face shapes of the frame try-on; the panel holds the chosen one by its name.
 */
enum class FaceShape { REDONDO, OVALADO, CUADRADO, CORAZON, ALARGADO }
