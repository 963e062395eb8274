/*
 * Lists the three tool tabs: cartilla, distancia pupilar and armazones.
 */
package com.dratetec

enum class HerramientaTab { CARTILLA, DISTANCIA_PUPILAR, ARMAZONES }
