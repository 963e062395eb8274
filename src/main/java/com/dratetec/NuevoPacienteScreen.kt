/*
 * Builds a Compose form for registering a new patient and stores that patient in the "pacientes"
 * JSON array of an app_workspace record on the PocketBase backend. The screen keeps each field in
 * saveable state and derives the age text from the birth date with calcularEdadPaciente. When the
 * user saves, it launches a coroutine that calls guardarNuevoPacienteEnPocketBase, which runs on
 * the IO dispatcher. That function looks up the record through fetchNuevoPacienteWorkspace,
 * rejects a document already in the array, and PATCHes back the whole array with the new patient
 * placed first. The outcome either goes to onPacienteGuardado or appears as an error message in
 * the bottom bar and again below the form.
 */
package com.dratetec

import android.content.Context
import android.util.Log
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
import androidx.compose.foundation.layout.navigationBarsPadding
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
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar

// =========================================================
// NUEVO PACIENTE
// Colección usada: app_workspace
// Campo usado: pacientes = []
// =========================================================

internal val NuevoPacienteBlue = Color(0xFF007AFF)
private val NuevoPacienteGreen = Color(0xFF14B87A)
internal val NuevoPacienteRed = Color(0xFFFF5A52)
/**
 * These colors are getters, not stored values, so each read consults OpticaThemeRuntime and
 * follows the current dark or light setting. In light mode some of them fall back to fixed colors
 * instead of the theme's.
 */
private val nuevoPacienteBg: Color
    get() = if (OpticaThemeRuntime.dark) OpticaThemeRuntime.bg else Color(0xFFF2F2F7)
private val nuevoPacienteCard: Color
    get() = if (OpticaThemeRuntime.dark) OpticaThemeRuntime.card else Color.White
internal val nuevoPacienteText: Color
    get() = OpticaThemeRuntime.text
private val nuevoPacienteSub: Color
    get() = OpticaThemeRuntime.sub
private val nuevoPacienteBlueSoft: Color
    get() = OpticaThemeRuntime.blueSoft
private val nuevoPacienteGreenSoft: Color
    get() = OpticaThemeRuntime.greenSoft
private val nuevoPacienteRedSoft: Color
    get() = OpticaThemeRuntime.redSoft
internal val nuevoPacienteGray: Color
    get() = if (OpticaThemeRuntime.dark) OpticaThemeRuntime.field else Color(0xFFF8F8FA)

/**
 * One client at file level serves both the workspace lookup and the PATCH, so they share its
 * connection pool and dispatcher.
 */
private val nuevoPacienteHttpClient = OkHttpClient()
private val nuevoPacienteJsonMedia = "application/json; charset=utf-8".toMediaTypeOrNull()

/**
 * The screen calls onBack only from the header's back button. It calls onPacienteGuardado only
 * after the backend accepted the PATCH, passing the Paciente built locally by the save function.
 */
@Composable
fun NuevoPacienteScreen(
    onBack: () -> Unit,
    onPacienteGuardado: (Paciente) -> Unit
) {
    val context = LocalContext.current
    // The preferences handle is remembered across recompositions, but the token is read again on
    // each recomposition. A missing key becomes "", which the save function rejects before any
    // network call.
    val prefs = remember { context.getSharedPreferences("DrateTecSession", Context.MODE_PRIVATE) }
    val token = prefs.getString("pb_token", "") ?: ""
    val scope = rememberCoroutineScope()

    // Form fields use rememberSaveable, so typed values survive rotation and process recreation.
    // The saving flag and error text below use plain remember and reset in those cases.
    var tipoDoc by rememberSaveable { mutableStateOf("Cédula") }
    var doc by rememberSaveable { mutableStateOf("") }
    var nombre by rememberSaveable { mutableStateOf("") }
    var fechaNac by rememberSaveable { mutableStateOf("") }
    var genero by rememberSaveable { mutableStateOf("Masculino") }
    var ocupacion by rememberSaveable { mutableStateOf("") }
    var tel by rememberSaveable { mutableStateOf("") }
    var mail by rememberSaveable { mutableStateOf("") }
    var direccion by rememberSaveable { mutableStateOf("") }
    var ciudad by rememberSaveable { mutableStateOf("") }

    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }

    // Keying remember on fechaNac rebuilds the derived state whenever the date text changes, so
    // the disabled Edad field and the saved age stay in step with the typed date.
    val edadCalculada by remember(fechaNac) {
        derivedStateOf { calcularEdadPaciente(fechaNac) }
    }

    // This only controls whether the button is enabled. The click handler repeats the checks on
    // the trimmed values before saving.
    val formValid by remember(doc, nombre) {
        derivedStateOf { doc.trim().isNotBlank() && nombre.trim().isNotBlank() }
    }

    Scaffold(
        containerColor = nuevoPacienteBg,
        bottomBar = {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = nuevoPacienteCard,
                shadowElevation = 8.dp
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(horizontal = 18.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The error appears here, next to the button, and again at the end of the
                    // scrolling form, so it stays visible whatever the scroll position.
                    if (error.isNotBlank()) {
                        Surface(
                            shape = RoundedCornerShape(16.dp),
                            color = nuevoPacienteRedSoft
                        ) {
                            ErrorGuardado(error)
                        }
                    }

                    // The saving check stops a second tap from starting a second request while the
                    // first coroutine is still running. Trimmed values are written back into
                    // state, so the fields show them and the save reads them.
                    Button(
                        onClick = {
                            if (saving) return@Button

                            doc = doc.trim()
                            nombre = nombre.trim()
                            tel = tel.trim()
                            mail = mail.trim()
                            direccion = direccion.trim()
                            ciudad = ciudad.trim()

                            if (doc.isBlank() || nombre.isBlank()) {
                                // Whitespace-only input passes the typing filter on name, so this
                                // check runs after the trim above.
                                error = "Ingrese documento y nombre del paciente."
                                return@Button
                            }

                            if (!doc.all { it.isLetterOrDigit() }) {
                                error = "El documento debe contener letras o números."
                                return@Button
                            }

                            saving = true
                            error = ""

                            scope.launch {
                                // The launch uses the composition's scope, so leaving the screen
                                // cancels the pending save. edadCalculada is the derived text at
                                // click time; the save function trims it but does not recompute
                                // it.
                                val result = guardarNuevoPacienteEnPocketBase(
                                    context = context,
                                    token = token,
                                    tipoDoc = tipoDoc,
                                    doc = doc,
                                    nombre = nombre,
                                    fechaNac = fechaNac,
                                    edad = edadCalculada,
                                    genero = genero,
                                    ocupacion = ocupacion,
                                    tel = tel,
                                    mail = mail,
                                    direccion = direccion,
                                    ciudad = ciudad
                                )

                                // saving is cleared before checking the result, so the button
                                // becomes usable again after a failure as well as after a success.
                                saving = false

                                // Requiring a non-null paciente as well as success smart-casts it
                                // for the callback. A success without a patient would fall into
                                // the error branch.
                                if (result.success && result.paciente != null) {
                                    onPacienteGuardado(result.paciente)
                                } else {
                                    error = result.message
                                }
                            }
                        },
                        enabled = !saving && formValid,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(60.dp),
                        shape = RoundedCornerShape(24.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = NuevoPacienteBlue,
                            disabledContainerColor = nuevoPacienteGray
                        )
                    ) {
                        // While saving, a spinner sits before the label and the label changes to
                        // "Guardando". The disabled container color applies because enabled is
                        // false.
                        if (saving) {
                            CircularProgressIndicator(
                                color = Color.White,
                                modifier = Modifier.size(23.dp),
                                strokeWidth = 3.dp
                            )
                            Spacer(Modifier.width(10.dp))
                        }

                        Text(
                            text = if (saving) "Guardando" else "Guardar Paciente",
                            color = Color.White,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(nuevoPacienteBg)
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(start = 18.dp, end = 18.dp, bottom = 22.dp)
        ) {
            NuevoPacienteHeader(onBack = onBack)

            Spacer(Modifier.height(16.dp))

            NuevoPacienteHeroCard()

            Spacer(Modifier.height(14.dp))

            FormCardNuevoPaciente("Datos principales") {
                AppPacienteTextField(
                    label = "Tipo de documento",
                    value = tipoDoc,
                    onValueChange = { tipoDoc = it },
                    placeholder = "Cédula"
                )

                Spacer(Modifier.height(12.dp))

                // The filter drops every non-alphanumeric character on each edit, so pasting
                // "17-000.00" leaves "1700000". Editing the document or the name clears a shown
                // error; the other fields leave it in place.
                AppPacienteTextField(
                    label = "Documento",
                    value = doc,
                    onValueChange = {
                        doc = it.filter { char -> char.isLetterOrDigit() }
                        error = ""
                    },
                    placeholder = "1700000000",
                    keyboardType = KeyboardType.Text
                )

                Spacer(Modifier.height(12.dp))

                AppPacienteTextField(
                    label = "Nombre completo",
                    value = nombre,
                    onValueChange = {
                        nombre = it
                        error = ""
                    },
                    placeholder = "Juan Pérez",
                    capitalization = KeyboardCapitalization.Words
                )
            }

            Spacer(Modifier.height(14.dp))

            FormCardNuevoPaciente("Información personal") {
                AppPacienteTextField(
                    label = "Género",
                    value = genero,
                    onValueChange = { genero = it },
                    placeholder = "Masculino / Femenino"
                )

                Spacer(Modifier.height(12.dp))

                AppPacienteTextField(
                    label = "Ocupación",
                    value = ocupacion,
                    onValueChange = { ocupacion = it },
                    placeholder = "Estudiante"
                )

                Spacer(Modifier.height(12.dp))

                // The date field accepts free text. Only input that calcularEdadPaciente can parse
                // yields an age; anything else leaves Edad empty.
                AppPacienteTextField(
                    label = "Fecha de nacimiento",
                    value = fechaNac,
                    onValueChange = { fechaNac = it },
                    placeholder = "2005-04-22"
                )

                Spacer(Modifier.height(12.dp))

                // Edad is display only. It shows the derived value, and its empty change handler
                // ignores input.
                AppPacienteTextField(
                    label = "Edad",
                    value = edadCalculada,
                    onValueChange = {},
                    placeholder = "21 años",
                    enabled = false
                )
            }

            Spacer(Modifier.height(14.dp))

            FormCardNuevoPaciente("Contacto") {
                AppPacienteTextField(
                    label = "Teléfono",
                    value = tel,
                    onValueChange = { tel = it },
                    placeholder = "0990000000",
                    keyboardType = KeyboardType.Phone
                )

                Spacer(Modifier.height(12.dp))

                AppPacienteTextField(
                    label = "Correo",
                    value = mail,
                    onValueChange = { mail = it },
                    placeholder = "paciente@correo.example",
                    keyboardType = KeyboardType.Email
                )

                Spacer(Modifier.height(12.dp))

                AppPacienteTextField(
                    label = "Dirección",
                    value = direccion,
                    onValueChange = { direccion = it },
                    placeholder = "Dirección domiciliaria",
                    minLines = 3
                )

                Spacer(Modifier.height(12.dp))

                AppPacienteTextField(
                    label = "Ciudad",
                    value = ciudad,
                    onValueChange = { ciudad = it },
                    placeholder = "Quito",
                    capitalization = KeyboardCapitalization.Words
                )
            }

            // This second copy of the error sits at the end of the scroll content, below the
            // Contacto card.
            if (error.isNotBlank()) {
                Spacer(Modifier.height(14.dp))
                Surface(
                    shape = RoundedCornerShape(18.dp),
                    color = nuevoPacienteRedSoft,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    ErrorGuardado(error)
                }
            }

            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Back arrow and title row. statusBarsPadding keeps it below the system status bar, because the
 * scrolling Column draws under it.
 */
@Composable
private fun NuevoPacienteHeader(onBack: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(top = 10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Surface(
                modifier = Modifier.size(44.dp),
                shape = CircleShape,
                color = nuevoPacienteCard,
                shadowElevation = 2.dp
            ) {
                // The click target is the Box filling the 44 dp circle, so the whole circle
                // responds, not only the icon.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clickable { onBack() },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.ArrowBack,
                        contentDescription = "Volver",
                        tint = nuevoPacienteText
                    )
                }
            }

            Spacer(Modifier.width(14.dp))

            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Nuevo paciente",
                    color = nuevoPacienteText,
                    fontSize = 31.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-0.7).sp
                )

                Text(
                    text = "Registro clínico y personal",
                    color = nuevoPacienteSub,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

/**
 * A fixed information card with an icon and instructions. It takes no parameters and holds no
 * state.
 */
@Composable
private fun NuevoPacienteHeroCard() {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(30.dp),
        colors = CardDefaults.cardColors(containerColor = nuevoPacienteCard),
        elevation = CardDefaults.cardElevation(0.dp)
    ) {
        Row(
            modifier = Modifier.padding(18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(
                modifier = Modifier.size(64.dp),
                shape = CircleShape,
                color = nuevoPacienteBlueSoft
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        imageVector = Icons.Default.PersonAdd,
                        contentDescription = null,
                        tint = NuevoPacienteBlue,
                        modifier = Modifier.size(34.dp)
                    )
                }
            }

            Spacer(Modifier.width(16.dp))

            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Ficha del paciente",
                    color = nuevoPacienteText,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = "Complete los datos principales antes de iniciar la historia clínica.",
                    color = nuevoPacienteSub,
                    fontSize = 15.sp,
                    lineHeight = 20.sp
                )
            }
        }
    }
}

/**
 * Card wrapper for one form section. content runs in ColumnScope, so callers can place children
 * with Column modifiers, and those children sit 16 dp below the title.
 */
@Composable
private fun FormCardNuevoPaciente(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(30.dp),
        colors = CardDefaults.cardColors(containerColor = nuevoPacienteCard),
        elevation = CardDefaults.cardElevation(0.dp)
    ) {
        Column(modifier = Modifier.padding(18.dp)) {
            Text(
                text = title,
                color = nuevoPacienteText,
                fontSize = 21.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(Modifier.height(16.dp))

            content()
        }
    }
}

/** The save error: bold red text inside the red card that holds it. */
@Composable
private fun ErrorGuardado(message: String) {
    Text(
        text = message,
        modifier = Modifier.padding(14.dp),
        color = NuevoPacienteRed,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 20.sp
    )
}

/**
 * A labelled outlined field shared beyond this file, which is why it is internal. modifier applies
 * to the outer Column holding label and field; the field itself always fills that width.
 */
@Composable
internal fun AppPacienteTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    keyboardType: KeyboardType = KeyboardType.Text,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
    minLines: Int = 1
) {
    Column(modifier = modifier) {
        Text(
            text = label,
            color = nuevoPacienteSub,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )

        Spacer(Modifier.height(6.dp))

        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            placeholder = {
                Text(
                    text = placeholder,
                    color = nuevoPacienteSub
                )
            },
            keyboardOptions = KeyboardOptions(
                capitalization = capitalization,
                keyboardType = keyboardType
            ),
            singleLine = minLines == 1,
            minLines = minLines,
            shape = RoundedCornerShape(18.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Color.Transparent,
                unfocusedBorderColor = Color.Transparent,
                disabledBorderColor = Color.Transparent
            )
        )
    }
}

/**
 * The whole save runs on the IO dispatcher and returns a GuardarPacienteResult instead of
 * throwing. The steps are: validate, require a token, fetch the workspace, check for a duplicate,
 * build the new array, PATCH it, and build the Paciente returned to the caller.
 */
internal suspend fun guardarNuevoPacienteEnPocketBase(
    context: Context,
    token: String,
    tipoDoc: String,
    doc: String,
    nombre: String,
    fechaNac: String,
    edad: String,
    genero: String,
    ocupacion: String,
    tel: String,
    mail: String,
    direccion: String,
    ciudad: String
): GuardarPacienteResult = withContext(Dispatchers.IO) {
    try {
        val cleanDoc = doc.trim()
        val cleanNombre = nombre.trim()

        // The blank checks repeat the screen's own checks, so any other internal caller meets the
        // same rule before any network work.
        if (cleanDoc.isBlank() || cleanNombre.isBlank()) {
            return@withContext GuardarPacienteResult(
                success = false,
                message = "El DNI y el nombre son obligatorios."
            )
        }

        if (token.isBlank()) {
            return@withContext GuardarPacienteResult(
                success = false,
                message = "No hay sesión activa. Inicie sesión nuevamente."
            )
        }

        // A null workspace covers an HTTP error, an empty listing, and a record without an id. The
        // caller cannot tell these cases apart.
        val workspace = fetchNuevoPacienteWorkspace(context, token)
            ?: return@withContext GuardarPacienteResult(
                success = false,
                message = "No se encontró el espacio de trabajo en PocketBase."
            )

        // A record with no pacientes array, or a non-array value there, counts as empty. The first
        // patient then creates the array through the PATCH.
        val actuales = workspace.json.optJSONArray("pacientes") ?: JSONArray()

        // Matching is case-insensitive on trimmed values, so a stored "abc123" blocks a new
        // "ABC123". Entries that are not JSON objects are skipped and do not count as duplicates.
        for (i in 0 until actuales.length()) {
            val item = actuales.optJSONObject(i) ?: continue
            val docItem = item.optString("doc").trim()

            if (docItem.equals(cleanDoc, ignoreCase = true)) {
                return@withContext GuardarPacienteResult(
                    success = false,
                    message = "Ya existe un paciente con ese documento."
                )
            }
        }

        // Empty phone and mail become "S/N", and an empty occupation becomes "Paciente". The same
        // final values go into both the stored JSON and the returned Paciente, so they match.
        val finalTel = tel.trim().ifBlank { "S/N" }
        val finalMail = mail.trim().ifBlank { "S/N" }
        val finalOcupacion = ocupacion.trim().ifBlank { "Paciente" }

        // JSONObject.put returns the same object, which allows chaining. The stored entry has more
        // keys than the returned Paciente, such as fechaNac, edad, genero, direccion and ciudad.
        val nuevoPacienteJson = JSONObject()
            .put("doc", cleanDoc)
            .put("tipoDoc", tipoDoc.trim().ifBlank { "Cédula" })
            .put("nombre", cleanNombre)
            .put("fechaNac", fechaNac.trim())
            .put("edad", edad.trim())
            .put("genero", genero.trim().ifBlank { "Masculino" })
            .put("ocupacion", finalOcupacion)
            .put("tel", finalTel)
            .put("mail", finalMail)
            .put("direccion", direccion.trim())
            .put("ciudad", ciudad.trim())
            .put("foto", "")
            .put("visita", "Hoy (Alta)")

        // The new patient goes first, followed by the existing ones
        val nuevosPacientes = JSONArray()
        // The new patient is placed at index 0. Existing entries follow in their stored order and
        // are copied unchanged, including any that are not objects.
        nuevosPacientes.put(nuevoPacienteJson)

        for (i in 0 until actuales.length()) {
            nuevosPacientes.put(actuales.get(i))
        }

        // The body names only the pacientes field. The whole array sent replaces the stored one,
        // which is why it must include every existing entry read from the fetched record.
        val patchBody = JSONObject()
            .put("pacientes", nuevosPacientes)
            .toString()
            .toRequestBody(nuevoPacienteJsonMedia)

        // The PATCH targets the record id from the lookup, so it updates the same branch record
        // that was checked for duplicates.
        val patchRequest = Request.Builder()
            .url("${ServerSettings.backendUrl}/api/collections/app_workspace/records/${workspace.id}")
            .header("Authorization", "Bearer $token")
            .patch(patchBody)
            .build()

        // use closes the response. The body is read before the status check so a failure log can
        // include the server's reply.
        nuevoPacienteHttpClient.newCall(patchRequest).execute().use { response ->
            val responseText = response.body?.string()

            if (!response.isSuccessful) {
                Log.e("NUEVO_PACIENTE", "Error guardando paciente: ${response.code} - $responseText")
                return@withContext GuardarPacienteResult(
                    success = false,
                    message = "No se pudo guardar el paciente en la nube."
                )
            }
        }

        // The Paciente comes from local values, not from the server reply, whose body is only
        // logged on failure.
        val paciente = Paciente(
            doc = cleanDoc,
            nombre = cleanNombre,
            ocupacion = finalOcupacion,
            tel = finalTel,
            mail = finalMail,
            visita = "Hoy (Alta)",
            foto = ""
        )

        GuardarPacienteResult(
            success = true,
            message = "Paciente registrado correctamente.",
            paciente = paciente
        )
    } catch (e: Exception) {
        // Any exception becomes a failed result, including an IOException from either call and a
        // JSONException from parsing. The exception message is passed on to the user.
        Log.e("NUEVO_PACIENTE", "Excepción guardando paciente", e)

        GuardarPacienteResult(
            success = false,
            message = "Error guardando paciente: ${e.message ?: "error desconocido"}"
        )
    }
}

private suspend fun fetchNuevoPacienteWorkspace(context: Context, token: String): NuevoPacienteWorkspace? {
    return withContext(Dispatchers.IO) {
        // The selected branch's record: the one entered, else the branch of the active licence.
        val ref = OpticaRepository.workspaceRef(context)
        // A stored workspace id takes priority. Otherwise the record is matched by licence key and
        // branch id together. Values are placed inside double quotes, and the whole filter is
        // URL-encoded as a query parameter.
        val filter = if (ref.workspaceId.isNotBlank()) "id=\"${ref.workspaceId}\"" else "license_key=\"${ref.licenseKey}\" && sucursal_id=\"${ref.sucursalId}\""
        val getRequest = Request.Builder()
            .url("${ServerSettings.backendUrl}/api/collections/app_workspace/records?filter=" + java.net.URLEncoder.encode(filter, "UTF-8"))
            .header("Authorization", "Bearer $token")
            .get()
            .build()

        nuevoPacienteHttpClient.newCall(getRequest).execute().use { response ->
            val responseText = response.body?.string()

            // A successful status with a null body falls through to the else branch and is logged
            // like an HTTP error.
            if (response.isSuccessful && responseText != null) {
                val data = JSONObject(responseText)
                val items = data.optJSONArray("items") ?: JSONArray()

                // The listing holds at most the branch's record. An empty listing or a record
                // without an id gives null, which the caller reports as a missing workspace.
                if (items.length() == 0) return@use null

                // Only the first item is used. The full record is kept, so the caller can read its
                // pacientes array without a second request.
                val record = items.getJSONObject(0)
                val id = record.optString("id")

                if (id.isBlank()) return@use null

                NuevoPacienteWorkspace(
                    id = id,
                    json = record
                )
            } else {
                Log.e("NUEVO_PACIENTE", "Error buscando workspace: ${response.code} - $responseText")
                null
            }
        }
    }
}

// Expects a date in yyyy-MM-dd format
private fun calcularEdadPaciente(fechaNac: String): String {
    val clean = fechaNac.trim()
    if (clean.isBlank()) return ""

    // Splitting on "-" must yield exactly three parts. Because toIntOrNull also parses unpadded
    // numbers, "2005-4-7" is accepted like "2005-04-07".
    val parts = clean.split("-")
    if (parts.size != 3) return ""

    val year = parts[0].toIntOrNull() ?: return ""
    val month = parts[1].toIntOrNull() ?: return ""
    val day = parts[2].toIntOrNull() ?: return ""

    // Years up to 1900 are rejected. Month and day are checked only against 1..12 and 1..31, not
    // against the length of the given month.
    if (year <= 1900 || month !in 1..12 || day !in 1..31) return ""

    val today = Calendar.getInstance()
    // Age starts as the plain difference of years, for example 30 when the birth year is 30 years
    // before the current year.
    var age = today.get(Calendar.YEAR) - year

    // Calendar.MONTH is zero-based, so 1 is added to compare it with the one-based month from the
    // text.
    val currentMonth = today.get(Calendar.MONTH) + 1
    val currentDay = today.get(Calendar.DAY_OF_MONTH)

    // If this year's birthday has not come yet, the year difference overstates the age by one. In
    // the example above, 30 becomes 29.
    if (currentMonth < month || (currentMonth == month && currentDay < day)) {
        age--
    }

    // A birth date in the future gives a negative age, which is returned as empty text rather than
    // a negative number of years.
    return if (age < 0) "" else "$age años"
}
