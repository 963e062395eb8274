/*
 * Groups a list of FichaOptometrica with a list of OrdenTrabajo.
 */
package com.dratetec

data class ExpedienteData(
        val fichas: List<FichaOptometrica>,
        val pedidos: List<OrdenTrabajo>
    )
