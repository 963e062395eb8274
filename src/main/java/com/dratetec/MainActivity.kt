package com.dratetec

import android.Manifest
import android.graphics.Color as AndroidColor
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Registered as a property so the launcher exists before the activity reaches STARTED, which
     * registerForActivityResult requires.
     */
    private val requestNotificationPermission: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            OpticaSyncNotifier.createChannel(this)
            Log.d("OPTICA_NOTIF", "Permiso de notificaciones concedido.")
        } else {
            Log.d("OPTICA_NOTIF", "Permiso de notificaciones denegado. La sincronización sigue funcionando sin notificación visible.")
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appContext = this

        // Revisión de actualizaciones en segundo plano.
        AppUpdater.start(appContext)

        // Canal para notificaciones de sincronización.
        OpticaSyncNotifier.createChannel(appContext)

        // Android 13+ requiere permiso para mostrar notificaciones visibles.
        // Si el usuario lo deniega, la app sigue funcionando pero no se mostrará la notificación del sistema.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Below Android 13 notifications need no runtime grant, so nothing is requested.
            requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        enableEdgeToEdge()
        // This is resolved once per onCreate, outside composition. It only seeds the initial
        // screen and login message.
        val startup = resolveStartupScreen(this)
        setContent {
            val darkTheme = isSystemInDarkTheme()
            OpticaThemeRuntime.setDark(darkTheme)
            // This runs after every successful recomposition and reapplies transparent bars. Icons
            // are dark in light theme and light in dark theme.
            SideEffect {
                window.statusBarColor = AndroidColor.TRANSPARENT
                window.navigationBarColor = AndroidColor.TRANSPARENT
                val insetsController = WindowCompat.getInsetsController(window, window.decorView)
                insetsController.isAppearanceLightStatusBars = !darkTheme
                insetsController.isAppearanceLightNavigationBars = !darkTheme
            }
            OpticaAdaptiveTheme(darkTheme) {
            // Plain remember does not survive activity recreation. After a rotation, navigation
            // restarts from the resolved startup screen and message.
            var currentScreen by remember { mutableStateOf(startup.screen) }
            var loginMessage by remember { mutableStateOf(startup.expiredMessage) }
            val context = LocalContext.current
            val scope = rememberCoroutineScope()

            // Fuera del login, verifica la licencia en el servidor y cierra la sesión si fue revocada.
            LaunchedEffect(currentScreen) {
                // The effect is keyed on currentScreen, so every move between screens outside
                // login starts a fresh server check.
                if (currentScreen != "login") {
                    // This runs in the remembered scope, not the effect's own, so changing screens
                    // does not cancel a check already in flight. It can still send the user to
                    // login afterwards.
                    scope.launch {
                        val serverApproved = verifyLicenseOnServerSilently(context)
                        if (!serverApproved) {
                            // Both the offline grant and the whole DrateTecSession preferences
                            // file are wiped before returning to login.
                            OfflineSessionManager.clearOfflineAccess(context)
                            context.getSharedPreferences("DrateTecSession", android.content.Context.MODE_PRIVATE)
                                .edit()
                                .clear()
                                .apply()
                            loginMessage = "El acceso para este dispositivo ha sido revocado o la licencia expiró. Por favor, contacta a soporte o renueva tu plan."
                            // Moving to login restarts the effect, but the guard above stops it
                            // from checking again.
                            currentScreen = "login"
                        }
                    }
                }
            }

            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // Any unrecognised screen name falls back to the dashboard.
                when (currentScreen) {
                    "login" -> DrateTecLoginScreen(
                        initialMessage = loginMessage,
                        onLoginSuccess = {
                        loginMessage = ""
                        currentScreen = "sucursales"
                    })
                    "sucursales" -> SucursalesScreen(
                        onBack = { currentScreen = "login" },
                        onBranchSelected = { _ -> currentScreen = "dashboard" }
                    )
                    "pacientes" -> PacienteFlow(
                        onExit = { currentScreen = "dashboard" }
                    )
                    "dashboard" -> DashboardScreen(
                        onNavigate = { screen -> currentScreen = screen }
                    )
                    "citas" -> CitasScreen(
                        onBack = { currentScreen = "dashboard" }
                    )
                    "finanzas" -> FinanzasScreen(
                        onBack = { currentScreen = "dashboard" }
                    )
                    "inventario" -> InventarioScreen(
                        onBack = { currentScreen = "dashboard" }
                    )
                    "usuarios" -> GestionUsuariosScreen(
                        onBack = { currentScreen = "dashboard" }
                    )
                    "herramientas" -> CartillaHerramientasScreen(
                        onBack = { currentScreen = "dashboard" }
                    )
                    "configuracion" -> ConfiguracionOpticaScreen(
                        onBack = { currentScreen = "dashboard" }
                    )
                    "actualizaciones" -> ActualizacionesAppScreen(
                        onBack = { currentScreen = "dashboard" }
                    )
                    else -> DashboardScreen(
                        onNavigate = { screen -> currentScreen = screen }
                    )
                }
            }
            }
        }
    }
}
