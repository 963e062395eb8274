/*
 * Builds an item key as sourceIndex-fecha-desc, so equal triples give equal keys.
 */
package com.dratetec

object CajaMovimientoKey : (CajaMovimiento) -> Any {
    override fun invoke(m: CajaMovimiento): Any = "${m.sourceIndex}-${m.fecha}-${m.desc}"
}
