/*
 * Builds an item key by joining source index, id, date and time with hyphens.
 */
package com.dratetec

internal data object CitaSourceKey : (CitaAgenda) -> String {

    override fun invoke(cita: CitaAgenda): String =
        "${cita.sourceIndex}-${cita.id}-${cita.fecha}-${cita.hora}"
}
