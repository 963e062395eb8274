package com.dratetec

/** The content type lookup of a patient list: none for every row. */
internal class PacienteIndexedContentType(
    private val items: List<Paciente>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is only read; no content type is used
        items[index]
        // Null gives every row the same content type, so any row may reuse another's.
        return null
    }
}
