/*
 * Shows and edits one branch's business and professional settings in a Compose screen, with a JSON
 * copy of them kept in the "DrateTecSession" preferences. The screen first shows the cached
 * settings, or defaults if there are none. It then asks ConfiguracionOpticaRepository for the
 * cloud copy and takes it only if nothing was edited while that call ran. All edits replace one
 * OpticaSucursalConfig held in a MutableState, which is shared with ConfiguracionBottomActions.
 * Picked images are scaled down, encoded as PNG data-URI strings, stored in the config and decoded
 * again for display by ConfigBase64Image.
 */
package com.dratetec

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.util.Log

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Key in the "DrateTecSession" preferences that holds the branch settings as the JSON text built
 * by toJson(); saveConfigCache writes it and loadConfigCache reads it.
 */
private const val CONFIG_CACHE_KEY = "optica_config_cache"

/**
 * These fixed accent colors stay the same whatever OpticaThemeRuntime holds, unlike the getters
 * below.
 */
internal val ConfigBlue = Color(0xFF007AFF)
internal val ConfigGreen = Color(0xFF14B87A)
private val ConfigRed = Color(0xFFFF5A52)

/**
 * Each of these getters reads OpticaThemeRuntime on every access instead of storing a color once,
 * so every use picks up that object's current value.
 */
private val configBg: Color
    get() = OpticaThemeRuntime.bg

internal val configCard: Color
    get() = OpticaThemeRuntime.card

internal val configText: Color
    get() = OpticaThemeRuntime.text

internal val configSub: Color
    get() = OpticaThemeRuntime.sub

private val configBlueSoft: Color
    get() = OpticaThemeRuntime.blueSoft

private val configGreenSoft: Color
    get() = OpticaThemeRuntime.greenSoft

private val configRedSoft: Color
    get() = OpticaThemeRuntime.redSoft

internal val configGray: Color
    get() = OpticaThemeRuntime.field

@Composable
fun ConfiguracionOpticaScreen(
    onBack: () -> Unit
) {
    // The same context is used to open preferences, to read picked images and to load from the
    // repository.
    val context = LocalContext.current
    // remember keeps this lookup to the first composition; later recompositions reuse the same
    // SharedPreferences object.
    val prefs = remember { context.getSharedPreferences("DrateTecSession", Context.MODE_PRIVATE) }
    // The token is read again on every recomposition and is not remembered; because LaunchedEffect
    // is keyed on it, a changed token starts a new cloud load.
    val token = prefs.getString("pb_token", "") ?: ""
    // This scope is handed to ConfiguracionBottomActions, so work it launches is tied to this
    // screen's composition.
    val scope = rememberCoroutineScope()

    // The initializer runs only on first composition, so the cache is parsed once; a missing or
    // unreadable cache falls back to the default constructor values.
    val configState = remember { mutableStateOf(loadConfigCache(prefs) ?: OpticaSucursalConfig()) }
    var config by configState

    var isLoading by remember { mutableStateOf(true) }
    // These stay as MutableState objects, not only delegated vars, because the same holders are
    // passed to ConfiguracionBottomActions; the screen and the bottom bar then read and write one
    // shared state.
    val isSavingState = remember { mutableStateOf(false) }
    val messageState = remember { mutableStateOf("") }
    val messageIsErrorState = remember { mutableStateOf(false) }
    var message by messageState
    var messageIsError by messageIsErrorState

    // GetContent hands back null when the picker is dismissed, and nothing changes then. The logo
    // is limited to 300 px on its longer side.
    val logoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            val base64 = imageUriToBase64Png(context, uri.toString(), 300)
            // A blank result means the image could not be read or encoded, so the current logo is
            // kept.
            if (base64.isNotBlank()) {
                config = config.copy(empLogo = base64)
                // Image changes are written to the cache at once, while text-field edits below
                // only change in-memory state.
                saveConfigCache(prefs, config)
            }
        }
    }

    // Same flow as the logo picker, but the signature is allowed up to 400 px on its longer side.
    val firmaPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            val base64 = imageUriToBase64Png(context, uri.toString(), 400)
            if (base64.isNotBlank()) {
                config = config.copy(profFirma = base64)
                saveConfigCache(prefs, config)
            }
        }
    }

    LaunchedEffect(token) {
        // Each run clears any earlier message, so a stale error does not stay on screen during a
        // new load.
        isLoading = true
        message = ""

        try {
            // Snapshot taken before the suspending call. Comparing it afterwards by data-class
            // equality shows whether the user changed anything meanwhile. For example, if the name
            // was typed while loading, config no longer equals shown and the cloud result is
            // dropped.
            val shown = config
            val cloudConfig = ConfiguracionOpticaRepository.cargarConfiguracion(context, token)

            // A null result keeps the cached or default values already on screen; only a real
            // cloud config replaces them and overwrites the cache, and not once the user edited them.
            if (cloudConfig != null && config == shown) {
                config = cloudConfig
                saveConfigCache(prefs, cloudConfig)
            }

            // isLoading is cleared on both the success path and the failure path, so the hero
            // card's hourglass always goes away.
            isLoading = false
        } catch (e: Exception) {
            isLoading = false
            // On failure the cached or default config stays in place; only this error banner is
            // added.
            message = "No se pudo cargar desde la nube. Se muestra la configuración local."
            messageIsError = true
        }
    }

    // The bottom bar sits outside the scrolling column, so the actions stay visible. innerPadding
    // keeps the last fields from hiding under the bar.
    Scaffold(
        containerColor = configBg,
        bottomBar = {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = configCard,
                shadowElevation = 8.dp
            ) {
                // Its save tells a save that reached the branch's workspace from one kept on this
                // device only.
                ConfiguracionBottomActions(
                    onBack, isSavingState, scope, prefs, token, messageState, messageIsErrorState, configState
                )
            }
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(configBg)
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(start = 18.dp, end = 18.dp, bottom = 20.dp)
        ) {
            // The header draws its own status-bar padding, because the column only gets the
            // Scaffold's inner padding.
            ConfigHeader(
                    onBack = onBack
                    )

            Spacer(modifier = Modifier.height(14.dp))

            // The hero card re-renders from the live config, so its name and city follow each
            // keystroke.
            ConfigHeroCard(
                isLoading = isLoading,
                config = config
            )

            // The banner and its spacer appear only while the message is non-blank.
            if (message.isNotBlank()) {
                Spacer(modifier = Modifier.height(14.dp))
                ConfigAlertBox(
                    message = message,
                    isError = messageIsError
                )
            }

            Spacer(modifier = Modifier.height(14.dp))

            // Removing the logo sets empLogo to the empty string and caches it. The card then
            // shows its empty state, and its remove button becomes disabled.
            ConfigImageCard(
                title = "Logotipo de la empresa",
                subtitle = "Se usará en recetas, certificados y documentos.",
                imageBase64 = config.empLogo,
                emptyIcon = "🏢",
                onUpload = {
                    logoPicker.launch(
                        "image/*"
                    )
                },
                onRemove = {
                    config = config.copy(empLogo = "")
                    saveConfigCache(prefs, config)
                }
            )

            Spacer(modifier = Modifier.height(14.dp))

            ConfigFormCard(
                title = "Datos de la Empresa / Óptica"
            ) {
                // Each text field replaces the whole config through copy() and leaves the cache
                // untouched; the typed text is kept as-is, and trimming happens only in toJson.
                ConfigTextField(
                    label = "Nombre comercial / razón social",
                    value = config.empNombre,
                    placeholder = "Ej: Óptica Ejemplo",
                    onChange = { config = config.copy(empNombre = it) },
                    capitalization = KeyboardCapitalization.Words
                    )

                Spacer(modifier = Modifier.height(14.dp))

                ConfigTextField(
                    label = "RUC",
                    value = config.empRuc,
                    placeholder = "Ej: 1100000000001",
                    onChange = { config = config.copy(empRuc = it) },
                    keyboardType = KeyboardType.Number
                    )

                Spacer(modifier = Modifier.height(14.dp))

                ConfigTextField(
                    label = "Teléfono",
                    value = config.empTel,
                    placeholder = "Ej: 02 222 2222",
                    onChange = { config = config.copy(empTel = it) },
                    keyboardType = KeyboardType.Phone
                    )

                Spacer(modifier = Modifier.height(14.dp))

                ConfigTextField(
                    label = "Dirección",
                    value = config.empDir,
                    placeholder = "Ej: Av. Principal / Calle S/N / Referencia",
                    onChange = { config = config.copy(empDir = it) },
                    capitalization = KeyboardCapitalization.Sentences
                    )

                Spacer(modifier = Modifier.height(14.dp))

                ConfigTextField(
                    label = "Ciudad",
                    value = config.empCiudad,
                    placeholder = "Ej: Ibarra",
                    onChange = { config = config.copy(empCiudad = it) },
                    capitalization = KeyboardCapitalization.Words
                    )

                Spacer(modifier = Modifier.height(14.dp))

                ConfigTextField(
                    label = "País",
                    value = config.empPais,
                    placeholder = "Ej: Ecuador",
                    onChange = { config = config.copy(empPais = it) },
                    capitalization = KeyboardCapitalization.Words
                    )

                Spacer(modifier = Modifier.height(14.dp))

                // The tax is kept as raw text here. toJson later turns it into a number, so "15,5"
                // becomes 15.5 and text that does not parse becomes 0.0.
                ConfigTextField(
                    label = "Impuesto",
                    value = config.impuesto,
                    placeholder = "Porcentaje: Ej: 15",
                    onChange = { config = config.copy(impuesto = it) },
                    keyboardType = KeyboardType.Decimal
                    )
            }

            Spacer(modifier = Modifier.height(14.dp))

            ConfigFormCard(
                title = "Datos del Profesional"
            ) {
                ConfigTextField(
                    label = "Nombre del optometrista",
                    value = config.profNombre,
                    placeholder = "Ej: Dr. Juan Pérez",
                    onChange = {
                        config = config.copy(profNombre = it)
                    },
                    capitalization = KeyboardCapitalization.Words
                )

                Spacer(modifier = Modifier.height(14.dp))

                // No capitalization or keyboard type is given, so the field uses the defaults
                // KeyboardType.Text and KeyboardCapitalization.None.
                ConfigTextField(
                    label = "Número de registro (Senesyt / CNP)",
                    value = config.profRegistro,
                    placeholder = "Ej: 1234-5678-90",
                    onChange = {
                        config = config.copy(profRegistro = it)
                    },

                    )
            }

            Spacer(modifier = Modifier.height(14.dp))

            ConfigImageCard(
                title = "Firma digital y sello",
                subtitle = "Esta imagen se usará en certificados y recetas.",
                imageBase64 = config.profFirma,
                emptyIcon = "✍️",
                onUpload = {
                    firmaPicker.launch("image/*")
                },
                onRemove = {
                    config = config.copy(profFirma = "")
                    saveConfigCache(prefs, config)
                }
            )

            Spacer(modifier = Modifier.height(14.dp))

            // This card has no parameters and shows fixed text, whatever the load or save outcome.
            CloudSyncInfoCard()

            Spacer(modifier = Modifier.height(30.dp))
        }
    }
}

/**
 * Back arrow and title block. Its statusBarsPadding places it below the system status bar.
 */
@Composable
private fun ConfigHeader(
    onBack: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(top = 10.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(
                modifier = Modifier.size(44.dp),
                shape = CircleShape,
                color = configCard,
                shadowElevation = 2.dp
            ) {
                // The clickable area fills the whole 44 dp circle, not only the icon.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clickable(onClick = onBack),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.ArrowBack,
                        contentDescription = "Volver",
                        tint = configText
                    )
                }
            }

            Spacer(modifier = Modifier.width(14.dp))

            Column(
                modifier = Modifier.weight(1f)
            ) {
                Text(
                    text = "Información de Óptica",
                    color = configText,
                    fontSize = 29.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-0.7).sp
                )

                Text(
                    text = "Configuración de sucursal",
                    color = configSub,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

/**
 * Summary card. Blank name, city and country are replaced by placeholder text for display only;
 * the config itself is not changed.
 */
@Composable
private fun ConfigHeroCard(
    isLoading: Boolean,
    config: OpticaSucursalConfig
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(30.dp),
        colors = CardDefaults.cardColors(
            containerColor = configCard
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = 0.dp
        )
    ) {
        Row(
            modifier = Modifier
                .padding(18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(
                modifier = Modifier.size(64.dp),
                shape = CircleShape,
                color = configBlueSoft
            ) {
                Box(
                    contentAlignment = Alignment.Center
                ) {
                    // The hourglass shows while the cloud load runs; the building emoji shows
                    // after it finishes, whatever the outcome.
                    Text(
                        text = if (isLoading) "⏳" else "🏥",
                        fontSize = 30.sp
                    )
                }
            }

            Spacer(modifier = Modifier.width(14.dp))

            Column(
                modifier = Modifier.weight(1f)
            ) {
                Text(
                    text = config.empNombre.ifBlank {
                        "Óptica sin nombre"
                    },
                    color = configText,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )

                Spacer(modifier = Modifier.height(4.dp))


                val ciudad = config.empCiudad.ifBlank {
                    "Ciudad no registrada"
                }

                val pais = config.empPais.ifBlank {
                    "País no registrado"
                }

                Text(
                    text = "$ciudad · $pais",
                    color = configSub,
                    fontSize = 14.sp
                )

                Spacer(modifier = Modifier.height(8.dp))

                Surface(
                    shape = RoundedCornerShape(50.dp),
                    color = configGreenSoft
                ) {
                    // The badge text depends only on whether empNombre is blank. For example, any
                    // non-blank name shows "● Sincronizado" even if other fields are empty.
                    Text(
                        text = if (config.empNombre.isBlank()) {
                            "● Configuración pendiente"
                        } else {
                            "● Sincronizado"
                        },
                        modifier = Modifier.padding(
                            horizontal = 10.dp,
                            vertical = 5.dp
                        ),
                        color = ConfigGreen,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

@Composable
private fun ConfigAlertBox(
    message: String,
    isError: Boolean
) {
    // The same message field serves both outcomes. isError picks the red or green pair for the
    // background and the text together.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = if (isError) {
            configRedSoft
        } else {
            configGreenSoft
        }
    ) {
        Text(
            text = message,
            modifier = Modifier.padding(14.dp),
            color = if (isError) {
                ConfigRed
            } else {
                ConfigGreen
            },
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 20.sp
        )
    }
}

@Composable
private fun ConfigFormCard(
    title: String,
    content: @Composable ColumnScope.() -> Unit
) {
    // content runs in the Column's ColumnScope, so the fields passed in stack under the title with
    // the card's 18 dp padding.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(30.dp),
        colors = CardDefaults.cardColors(
            containerColor = configCard
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = 0.dp
        )
    ) {
        Column(
            modifier = Modifier
                .padding(18.dp)
        ) {
            Text(
                text = title,
                color = configText,
                fontSize = 21.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(modifier = Modifier.height(16.dp))

            content()
        }
    }
}

/**
 * Labeled single-line input used by this screen and by other screens of the module. The caller
 * owns the value and gets every change through onChange.
 */
@Composable
internal fun ConfigTextField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None
) {
    Column(
        modifier = modifier
    ) {
        Text(
            text = label,
            color = configSub,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )

        Spacer(modifier = Modifier.height(6.dp))

        // Both border colors are transparent, so no outline is drawn whether the field is focused
        // or not.
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = {
                Text(
                    text = placeholder,
                    color = configSub
                )
            },
            singleLine = true,
            shape = RoundedCornerShape(18.dp),
            keyboardOptions = KeyboardOptions(
                capitalization = capitalization,
                keyboardType = keyboardType
            ),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Color.Transparent,
                unfocusedBorderColor = Color.Transparent
            )
        )
    }
}

/**
 * Image preview card with upload and remove buttons. Its state comes only from imageBase64: a
 * blank string shows the empty placeholder, anything else is handed to ConfigBase64Image.
 */
@Composable
private fun ConfigImageCard(
    title: String,
    subtitle: String,
    imageBase64: String,
    emptyIcon: String,
    onUpload: () -> Unit,
    onRemove: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(30.dp),
        colors = CardDefaults.cardColors(
            containerColor = configCard
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = 0.dp
        )
    ) {
        Column(
            modifier = Modifier
                .padding(18.dp)
        ) {
            Text(
                text = title,
                color = configText,
                fontSize = 21.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(modifier = Modifier.height(6.dp))

            Text(
                text = subtitle,
                color = configSub,
                fontSize = 14.sp,
                lineHeight = 20.sp
            )

            Spacer(modifier = Modifier.height(16.dp))

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                color = configGray
            ) {
                // Both branches are 180 dp tall, so the card keeps its height when an image is
                // added or removed.
                if (imageBase64.isNotBlank()) {
                    ConfigBase64Image(
                        base64 = imageBase64,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(180.dp)
                            .padding(14.dp)
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(180.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = emptyIcon,
                                fontSize = 44.sp
                            )

                            Spacer(modifier = Modifier.height(8.dp))

                            Text(
                                text = "Sin imagen cargada",
                                color = configSub,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(14.dp))

            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                Button(
                    onClick = { onUpload() },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(18.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ConfigBlue,
                        contentColor = Color.White
                    )
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Text(
                            text = "Subir imagen",
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                        Text(
                            text = "(en mantenimiento)",
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center
                        )
                    }
                }

                // Enabled only while there is an image string, so removing an empty image cannot
                // be tapped.
                Button(
                    onClick = onRemove,
                    enabled = imageBase64.isNotBlank(),
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(18.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = configRedSoft,
                        contentColor = ConfigRed
                    )
                ) {
                    Text(
                        text = "Quitar",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}

/**
 * Turns a base64 image string, with or without a data-URI prefix, into a displayed bitmap. A text
 * fallback is shown when decoding fails.
 */
@Composable
internal fun ConfigBase64Image(
    base64: String,
    modifier: Modifier = Modifier
) {
    // Keyed on the string, so decoding runs once per distinct image and not on every
    // recomposition.
    val bitmap = remember(base64) {
        try {
            // Drops a "data:image/...;base64," prefix when present
            val cleanBase64 = base64.substringAfter(",")
            // With no comma present, substringAfter returns the whole string, so bare base64
            // without a prefix decodes too.
            val bytes = Base64.decode(
                cleanBase64,
                Base64.DEFAULT
            )
            // decodeByteArray returns null when the bytes are not a decodable image, which leads
            // to the fallback text below.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: Exception) {
            // Base64.decode throws IllegalArgumentException on malformed input; that case also
            // ends with a null bitmap.
            null
        }
    }

    if (bitmap != null) {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = "Imagen configuración",
            modifier = modifier,
            contentScale = ContentScale.Fit
        )
    } else {
        Box(
            modifier = modifier,
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "No se pudo mostrar la imagen",
                color = configSub,
                textAlign = TextAlign.Center
            )
        }
    }
}

@Composable
private fun CloudSyncInfoCard() {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(30.dp),
        colors = CardDefaults.cardColors(
            containerColor = configGreenSoft
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = 0.dp
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp)
        ) {
            Text(
                text = "☁ Configuración sincronizada",
                color = ConfigGreen,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(modifier = Modifier.height(8.dp))

            Text(
                text = "Esta pantalla ya carga y guarda la configuración de sucursal directamente en PocketBase. ",
                color = ConfigGreen,
                fontSize = 14.sp,
                lineHeight = 20.sp
            )
        }
    }
}

/* ============================================================
   HELPERS
   ============================================================ */

/** Reads the screen's `config` state, as the getter of its `var config by` delegate does (ConfigEmpNombreUpdate and the other field updates). */
internal fun readConfig(config: MutableState<OpticaSucursalConfig>) = config.value

/** Writes the screen's `config` state, as the setter of its `var config by` delegate does. */
internal fun writeConfig(config: MutableState<OpticaSucursalConfig>, value: OpticaSucursalConfig) {
    config.value = value
}

/**
 * Builds the cached JSON form. Text fields are trimmed, and a blank country or currency becomes
 * "Ecuador" or "USD". The tax becomes a double after commas are replaced by dots: "15" gives 15.0,
 * "12,5" gives 12.5, and "" gives 0.0. The image strings are stored untrimmed.
 */
internal fun OpticaSucursalConfig.toJson(): JSONObject {
    return JSONObject()
        .put("emp_nombre", empNombre.trim())
        .put("emp_ruc", empRuc.trim())
        .put("emp_tel", empTel.trim())
        .put("emp_dir", empDir.trim())
        .put("emp_ciudad", empCiudad.trim())
        .put("emp_pais", empPais.trim().ifBlank { "Ecuador" })
        .put("moneda", moneda.trim().ifBlank { "USD" })
        .put("impuesto", impuesto.replace(",", ".").toDoubleOrNull() ?: 0.0)
        .put("prof_nombre", profNombre.trim())
        .put("prof_registro", profRegistro.trim())
        .put("prof_firma", profFirma)
        .put("emp_logo", empLogo)
}

/**
 * The whole config is overwritten under one key each time. apply() updates the in-memory
 * preferences at once and writes to disk in the background, so the next loadConfigCache call sees
 * the new value.
 */
internal fun saveConfigCache(
    prefs: SharedPreferences,
    config: OpticaSucursalConfig
) {
    prefs.edit()
        .putString(
            CONFIG_CACHE_KEY,
            config.toJson().toString()
        )
        .apply()
}

/**
 * Reverses toJson. Returns null when the key is absent or the text is not valid JSON, and the
 * caller then uses default values.
 */
private fun loadConfigCache(
    prefs: SharedPreferences
): OpticaSucursalConfig? {
    val raw = prefs.getString(
        CONFIG_CACHE_KEY,
        null
    ) ?: return null

    return try {
        val json = JSONObject(raw)

        // The optString defaults apply only when a key is missing. Because toJson always writes
        // every key, a config cached by toJson returns its stored values. The tax number is read
        // back as text through toString.
        OpticaSucursalConfig(
            empNombre = json.optString("emp_nombre", ""),
            empRuc = json.optString("emp_ruc", ""),
            empTel = json.optString("emp_tel", ""),
            empDir = json.optString("emp_dir", ""),
            empCiudad = json.optString("emp_ciudad", ""),
            empPais = json.optString("emp_pais", "Ecuador"),
            moneda = json.optString("moneda", "USD"),
            impuesto = json.opt("impuesto")?.toString() ?: "0",
            profNombre = json.optString("prof_nombre", ""),
            profRegistro = json.optString("prof_registro", ""),
            profFirma = json.optString("prof_firma", ""),
            empLogo = json.optString("emp_logo", "")
        )
    } catch (e: Exception) {
        null
    }
}

/**
 * Reads a picked content URI, scales it down so its longer side is at most maxSize, and returns a
 * "data:image/png;base64," string. Any failure returns "", which the pickers treat as no change.
 */
private fun imageUriToBase64Png(
    context: Context,
    uriString: String,
    maxSize: Int
): String {
    return try {
        val uri = Uri.parse(uriString)

        // use closes the stream even when decoding throws.
        val original = context.contentResolver.openInputStream(uri).use { inputStream ->
            BitmapFactory.decodeStream(inputStream)
        }

        // decodeStream returns null when the content is not an image the platform can decode.
        if (original == null) {
            ""
        } else {
            val scaled = scaleBitmapKeepingRatio(
                bitmap = original,
                maxSize = maxSize
            )

            val bytes = ByteArrayOutputStream()
            scaled.compress(
                Bitmap.CompressFormat.PNG,
                90,
                bytes
            )

            // NO_WRAP keeps the base64 on one line. The data-URI prefix ends in the comma that
            // ConfigBase64Image strips off before decoding.
            bytes.toByteArray().let { imageBytes ->
                "data:image/png;base64," +
                        Base64.encodeToString(
                            imageBytes,
                            Base64.NO_WRAP
                        )
            }
        }
    } catch (e: Exception) {
        // The exception is logged and swallowed, so a bad image never crashes the picker callback.
        Log.e("CONFIG", "Error procesando imagen", e)
        ""
    }
}

/**
 * Shrinks a bitmap so that its larger side equals maxSize while keeping the aspect ratio. Bitmaps
 * that already fit are returned as they are, never enlarged.
 */
private fun scaleBitmapKeepingRatio(
    bitmap: Bitmap,
    maxSize: Int
): Bitmap {
    val width = bitmap.width
    val height = bitmap.height

    // Both sides must fit. For example, 300x250 with maxSize 300 is returned unchanged, while
    // 301x10 is scaled.
    if (width <= maxSize && height <= maxSize) {
        return bitmap
    }

    // One ratio is used for both sides, taken from the longer side. For example, 1200x800 with
    // maxSize 300 gives 0.25 and a 300x200 result.
    val ratio = maxSize.toFloat() / maxOf(width, height).toFloat()

    // toInt truncates, so a very thin side could become 0; coerceAtLeast(1) keeps it valid. For
    // example, 5000x3 with maxSize 300 gives 300x1 instead of 300x0.
    val newWidth = (width * ratio).toInt().coerceAtLeast(1)
    val newHeight = (height * ratio).toInt().coerceAtLeast(1)

    return Bitmap.createScaledBitmap(
        bitmap,
        newWidth,
        newHeight,
        true
    )
}
