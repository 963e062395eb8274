/*
 * Navigates among four screens (directory, new paciente, expediente and ficha) using only
 * remembered Compose state. Callbacks set the chosen paciente, the chosen ficha and the reload
 * counter before changing the route, so the next screen reads them when it recomposes. The
 * expediente and ficha routes need a chosen paciente and fall back to the directory without one.
 */
package com.dratetec

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * Private, so only PacienteFlow switches routes; the flow starts at DIRECTORIO.
 */
private enum class PacienteRoute {
    DIRECTORIO,
    NUEVO_PACIENTE,
    EXPEDIENTE,
    FICHA
}

@Composable
fun PacienteFlow(onBackFromPacientes: () -> Unit = {}) {
    // Held with remember, so all of this state is lost when PacienteFlow leaves the composition,
    // and it restarts at DIRECTORIO.
    var route by remember { mutableStateOf(PacienteRoute.DIRECTORIO) }
    var pacienteSeleccionado by remember { mutableStateOf<Paciente?>(null) }
    // Null tells FichaOptometricaScreen to open with no existing ficha, which is why onAbrirFicha
    // clears it.
    var fichaSeleccionada by remember { mutableStateOf<FichaOptometrica?>(null) }
    // Bumped whenever the expediente screen has to reload its data
    var expedienteReloadKey by remember { mutableStateOf(0) }

    when (route) {
        PacienteRoute.DIRECTORIO -> PacientesScreen(
            onBackFromPacientes,
            onNuevoPaciente = { route = PacienteRoute.NUEVO_PACIENTE },
            onPacienteSeleccionado = { paciente ->
                pacienteSeleccionado = paciente
                fichaSeleccionada = null
                expedienteReloadKey += 1
                route = PacienteRoute.EXPEDIENTE
            }
        )

        PacienteRoute.NUEVO_PACIENTE -> NuevoPacienteScreen(
            onBack = { route = PacienteRoute.DIRECTORIO },
            onPacienteGuardado = { paciente ->
                pacienteSeleccionado = paciente
                fichaSeleccionada = null
                expedienteReloadKey += 1
                route = PacienteRoute.EXPEDIENTE
            }
        )

        PacienteRoute.EXPEDIENTE -> {
            val paciente = pacienteSeleccionado
            // Setting route during composition schedules a recomposition into the directory branch
            // instead of passing a null paciente on.
            if (paciente == null) {
                route = PacienteRoute.DIRECTORIO
            } else {
                ExpedienteOptometricoScreen(
                    paciente = paciente,
                    reloadKey = expedienteReloadKey,
                    onBack = { route = PacienteRoute.DIRECTORIO },
                    onAbrirFicha = {
                        fichaSeleccionada = null
                        route = PacienteRoute.FICHA
                    },
                    onFichaSeleccionada = { ficha ->
                        fichaSeleccionada = ficha
                        route = PacienteRoute.FICHA
                    }
                )
            }
        }

        PacienteRoute.FICHA -> {
            val paciente = pacienteSeleccionado
            if (paciente == null) {
                route = PacienteRoute.DIRECTORIO
            } else {
                FichaOptometricaScreen(
                    paciente = paciente,
                    ficha = fichaSeleccionada,
                    onBack = { route = PacienteRoute.EXPEDIENTE },
                    onFichaGuardada = {
                        expedienteReloadKey += 1
                        fichaSeleccionada = null
                        route = PacienteRoute.EXPEDIENTE
                    }
                )
            }
        }
    }
}
