/*
 * Holds seven read-only strings, compared by value as a data class.
 */
package com.dratetec

/**
 * Constructor order fixes destructuring order, from doc first to foto last.
 */
data class Paciente(
    val doc: String,
    val nombre: String,
    val ocupacion: String,
    val tel: String,
    val mail: String,
    val visita: String,
    val foto: String
)
