package com.dratetec

/**
 * One eye-chart row: top and letter size as fractions of the chart height, width as a fraction of its width.
 */
data class ChartTextBlock(val label: String, val text: String, val y: Float, val sizeRatio: Float, val widthRatio: Float)
