package com.dratetec

/**
 * Private, so only code in this same file can create or read it.
 */
private data class ChartTextBlock(val label: String, val text: String, val y: Float, val sizeRatio: Float, val widthRatio: Float)
