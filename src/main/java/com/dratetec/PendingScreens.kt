package com.dratetec

import androidx.compose.runtime.Composable

// Screens whose parts have not joined the build yet (pom.xml's pending.sources): each routes to the
// placeholder screen until its issue brings the real one in and removes it from here.

private const val PENDING = "Este módulo aún no está disponible."

@Composable
fun PacienteFlow(onBackFromPacientes: () -> Unit = {}) =
    DashboardPlaceholderScreen("Pacientes", PENDING, onBackFromPacientes)
