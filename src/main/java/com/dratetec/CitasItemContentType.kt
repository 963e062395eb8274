/*
 * Turns a per-appointment content type function into a lookup by index over items.
 */
package com.dratetec

class CitasItemContentType(
    private val contentType: (CitaAgenda) -> Any?,
    private val items: List<CitaAgenda>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
