/*
 * Maps a list index to the key function's string for that appointment.
 */
package com.dratetec

class CitasItemKey(
    private val key: (CitaAgenda) -> String,
    private val items: List<CitaAgenda>,
) : (Int) -> String {

    override fun invoke(index: Int): String = key(items[index])
}
