package com.dratetec

import androidx.compose.runtime.Composable

// Screens whose parts have not joined the build yet (pom.xml's pending.sources): each routes to the
// placeholder screen until its issue brings the real one in and removes it from here.

private const val PENDING = "Este módulo aún no está disponible."

@Composable
fun DashboardScreen(onNavigate: (String) -> Unit) =
    DashboardPlaceholderScreen("Panel", PENDING) { onNavigate("sucursales") }

@Composable
fun PacienteFlow(onBackFromPacientes: () -> Unit = {}) =
    DashboardPlaceholderScreen("Pacientes", PENDING, onBackFromPacientes)

@Composable
fun CitasScreen(onBack: () -> Unit) = DashboardPlaceholderScreen("Citas", PENDING, onBack)

@Composable
fun FinanzasScreen(onBack: () -> Unit) = DashboardPlaceholderScreen("Finanzas", PENDING, onBack)

@Composable
fun InventarioScreen(onBack: () -> Unit) = DashboardPlaceholderScreen("Inventario", PENDING, onBack)

@Composable
fun CartillaHerramientasScreen(onBack: () -> Unit) = DashboardPlaceholderScreen("Herramientas", PENDING, onBack)

@Composable
fun ConfiguracionOpticaScreen(onBack: () -> Unit) = DashboardPlaceholderScreen("Configuración", PENDING, onBack)
