package com.dratetec

/** Turns a patient list's (index, patient) key function into the index lookup lazy lists call. */
internal class PacienteIndexedKeyAdapter(
    private val key: (Int, Paciente) -> Any,
    private val items: List<Paciente>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // index must lie within items, or the lookup throws.
        return key(index, items[index])
    }
}
