package com.dratetec

import androidx.compose.runtime.Composable

// Screens whose parts have not joined the build yet (pom.xml's pending.sources): each routes to the
// placeholder screen until its issue brings the real one in and removes it from here.

private const val PENDING = "Este módulo aún no está disponible."

// PacienteFlow's record and exam screens (issue 9), until they join.
@Composable
fun ExpedienteOptometricoScreen(
    paciente: Paciente,
    reloadKey: Int,
    onBack: () -> Unit,
    onAbrirFicha: () -> Unit,
    onFichaSeleccionada: (FichaOptometrica) -> Unit
) = DashboardPlaceholderScreen(paciente.nombre, PENDING, onBack)

@Composable
fun FichaOptometricaScreen(paciente: Paciente, ficha: FichaOptometrica?, onBack: () -> Unit, onFichaGuardada: () -> Unit) =
    DashboardPlaceholderScreen(paciente.nombre, PENDING, onBack)
