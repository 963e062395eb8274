package com.dratetec

/**
 * Frame shapes the try-on overlay draws; the panel holds the chosen one by its name.
 */
enum class FrameShape { RECTANGULAR, REDONDO, OVALADO, CAT_EYE, AVIADOR }
