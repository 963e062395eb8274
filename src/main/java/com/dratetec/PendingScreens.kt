package com.dratetec

import androidx.compose.runtime.Composable

// Screens whose parts have not joined the build yet (pom.xml's pending.sources): each routes to the
// placeholder screen until its issue brings the real one in and removes it from here.

private const val PENDING = "Este módulo aún no está disponible."

@Composable
fun SucursalesScreen(onBack: () -> Unit, onBranchSelected: (Sucursal) -> Unit) =
    DashboardPlaceholderScreen("Sucursales", PENDING, onBack)

@Composable
fun PacienteFlow(onBackFromPacientes: () -> Unit = {}) =
    DashboardPlaceholderScreen("Pacientes", PENDING, onBackFromPacientes)

@Composable
fun CitasScreen(onBack: () -> Unit) = DashboardPlaceholderScreen("Citas", PENDING, onBack)

@Composable
fun FinanzasScreen(onBack: () -> Unit) = DashboardPlaceholderScreen("Finanzas", PENDING, onBack)

@Composable
fun GestionUsuariosScreen(onBack: () -> Unit) = DashboardPlaceholderScreen("Usuarios", PENDING, onBack)

