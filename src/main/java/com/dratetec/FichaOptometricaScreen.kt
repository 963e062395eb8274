/*
 * Builds the exam form as one scrolling column of section cards under a top bar naming the
 * patient, with saving in FichaBottomBar. Each input is a remembered state created once per entry
 * into composition. The sections bind fields to those states, and the bottom bar receives the same
 * state objects, so the save reads exactly what was typed. Grouped inputs live in lists whose
 * positions map to named bottom-bar parameters and to the labels of the FichaFila rows. The
 * diagnosis is derived live from refraction and pathology inputs.
 */
package com.dratetec

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

internal val FichaBlue = Color(0xFF007AFF)
internal val FichaRed = Color(0xFFFF5A52)
/**
 * Getters, so each read follows the current theme.
 */
internal val FichaGray: Color
    get() = if (OpticaThemeRuntime.dark) OpticaThemeRuntime.field else Color(0xFFF8F8FA)
internal val FichaText: Color
    get() = OpticaThemeRuntime.text

/**
 * The optometric exam form: a new exam when [ficha] is null, else that exam, whose id, position and
 * raw record the save keeps so that it replaces the same entry. The structured inputs are folded into
 * the record's texts on save; an edited exam's texts seed the free fields (its biomicroscopy is
 * already inside its ocular-health text, so that field starts empty).
 */
@Composable
fun FichaOptometricaScreen(
    paciente: Paciente,
    ficha: FichaOptometrica?,
    onBack: () -> Unit,
    onFichaGuardada: () -> Unit,
) {
    val context = LocalContext.current
    // The save uses the repository's context-less overload.
    remember { OpticaRepository.attachContext(context) }
    // Read once per entry into composition and handed to the bottom bar for the save.
    val token = remember {
        context.getSharedPreferences("DrateTecSession", Context.MODE_PRIVATE).getString("pb_token", "").orEmpty()
    }
    val scope = rememberCoroutineScope()
    // A plain factory; each state survives recomposition only because the calls below sit inside
    // remember.
    fun texto(inicial: String = "") = mutableStateOf(inicial)

    val isSaving = remember { mutableStateOf(false) }
    val saveError = remember { mutableStateOf<String?>(null) }
    // An edited exam's date is converted from display form to ISO; a new exam starts on today,
    // which LocalDate prints as year-month-day.
    val fechaIso = remember { texto(ficha?.fecha?.let(::displayToIso) ?: LocalDate.now().toString()) }
    val motivo = remember { texto(ficha?.motivo.orEmpty()) }
    val enfermedadActual = remember { texto(ficha?.enfermedadActual.orEmpty()) }
    // The antecedent flags come from their own state classes and take no value from [ficha] here.
    val antDiabetes = remember { AntDiabetesState() }
    val antHta = remember { AntHtaState() }
    val antDislipidemia = remember { AntDislipidemiaState() }
    val antTiroides = remember { AntTiroidesState() }
    val antAlergias = remember { AntAlergiasState() }
    val antGlaucoma = remember { AntGlaucomaState() }
    val antCatarata = remember { AntCatarataState() }
    val antCirugiaRefractiva = remember { AntCirugiaRefractivaState() }
    val antTraumaOcular = remember { AntTraumaOcularState() }
    val antEstrabismo = remember { AntEstrabismoState() }
    // Starts empty even when editing an exam.
    val medicacionActual = remember { texto() }
    val antecedentes = remember { AntecedentesState().apply { value = ficha?.antecedentes.orEmpty() } }
    // Positions 0 to 3 are OD sph, cyl, eje, add and 4 to 7 the same for OI, as both the subList
    // rows and the bottom bar read them.
    val lenso = remember { List(8) { texto() } }
    val lensoTipo = remember { texto() }
    val lensometria = remember { texto(ficha?.lensometria.orEmpty()) }
    // Eight states per eye in rxStates order, so index 1 is sph, 2 cyl and 4 add; a null eye gives
    // eight empty states.
    val od = remember { rxStates(ficha?.od) }
    val oi = remember { rxStates(ficha?.oi) }
    val dp = remember { texto(ficha?.dp.orEmpty()) }
    val saludOcular = remember { texto(ficha?.saludOcular.orEmpty()) }
    val bioMicroscopia = remember { if (ficha == null) BioMicroscopiaState() else texto() }
    // mot, fondo, objetiva, sen and k are positional lists; each index goes to the matching named
    // parameter of FichaBottomBar and gets its label from the FichaFila rows in the same order.
    // They start empty when editing.
    val mot = remember { List(5) { texto() } }
    val fondo = remember { List(3) { texto() } }
    val objetiva = remember { List(2) { texto() } }
    val sen = remember { List(7) { texto() } }
    val k = remember { List(6) { texto() } }
    val prismaOd = remember { texto() }
    val prismaOi = remember { texto() }
    val filtrosTratamientos = remember { texto() }
    val obsRefraccion = remember { texto() }
    // Six pathology flags aligned by index with patNombres; index 3 is the pathology Estrabismo,
    // not the antecedent of the same name.
    val pat = remember { List(6) { mutableStateOf(false) } }
    val obs = remember { texto(ficha?.obs.orEmpty()) }
    val diseno = remember { DisenoState().apply { value = ficha?.diseno.orEmpty() } }
    val material = remember { texto(ficha?.material.orEmpty()) }
    val patNombres = listOf("Ambliopía", "Conjuntivitis", "Ojo seco", "Estrabismo", "Blefaritis", "Queratocono")
    // derivedStateOf recomputes only when a state it reads changes: OD and OI sph, cyl and add,
    // and the six flags. A blank suggestion falls back to the saved exam's diagnosis, then to
    // Evaluación General.
    val diagnostico = remember {
        derivedStateOf {
            diagnosticoSugerido(od[1].value, od[2].value, od[4].value, oi[1].value, oi[2].value, oi[4].value,
                pat.map { it.value }.zip(patNombres))
                .ifBlank { ficha?.diag ?: "Evaluación General" }
        }
    }

    // The bottom bar receives every state plus token and callbacks; the save happens there, and
    // onFichaGuardada reaches it as onSaved.
    Scaffold(
        containerColor = if (OpticaThemeRuntime.dark) OpticaThemeRuntime.bg else Color(0xFFF2F2F7),
        topBar = {
            Row(Modifier.fillMaxWidth().statusBarsPadding().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "Volver", tint = FichaBlue) }
                Column {
                    Text(if (ficha == null) "Nueva ficha optométrica" else "Editar ficha optométrica",
                        fontWeight = FontWeight.Bold, fontSize = 20.sp, color = FichaText)
                    Text("${paciente.nombre} · ${paciente.doc}", color = OpticaThemeRuntime.sub, fontSize = 13.sp)
                }
            }
        },
        bottomBar = {
            FichaBottomBar(
                onBack = onBack, isSaving = isSaving, ficha = ficha, paciente = paciente, scope = scope,
                fechaIso = fechaIso, motivo = motivo, enfermedadActual = enfermedadActual,
                antDiabetes = antDiabetes, antHta = antHta, antDislipidemia = antDislipidemia,
                antTiroides = antTiroides, antAlergias = antAlergias, antGlaucoma = antGlaucoma,
                antCatarata = antCatarata, antCirugiaRefractiva = antCirugiaRefractiva,
                antTraumaOcular = antTraumaOcular, antEstrabismo = antEstrabismo,
                medicacionActual = medicacionActual, antecedentes = antecedentes,
                lensoOdSph = lenso[0], lensoOdCyl = lenso[1], lensoOdEje = lenso[2], lensoOdAdd = lenso[3],
                lensoOiSph = lenso[4], lensoOiCyl = lenso[5], lensoOiEje = lenso[6], lensoOiAdd = lenso[7],
                lensoTipo = lensoTipo, lensometria = lensometria,
                odAvsc = od[0], odSph = od[1], odCyl = od[2], odEje = od[3], odAdd = od[4], odAv = od[5], odPh = od[6], odAvvp = od[7],
                oiAvsc = oi[0], oiSph = oi[1], oiCyl = oi[2], oiEje = oi[3], oiAdd = oi[4], oiAv = oi[5], oiPh = oi[6], oiAvvp = oi[7],
                dp = dp, diagnostico = diagnostico, saludOcular = saludOcular, bioMicroscopia = bioMicroscopia,
                motVers = mot[0], motCoverLejos = mot[1], motCoverCerca = mot[2], motPpc = mot[3], motObs = mot[4],
                foExc = fondo[0], foMac = fondo[1], foVasos = fondo[2], objRet = objetiva[0], objOft = objetiva[1],
                senWorth = sen[0], senHirsch = sen[1], senIshi = sen[2], senTitmus = sen[3], senAmsler = sen[4],
                senArp = sen[5], senArn = sen[6],
                kOdK1 = k[0], kOdK2 = k[1], kOdEje = k[2], kOiK1 = k[3], kOiK2 = k[4], kOiEje = k[5],
                prismaOd = prismaOd, prismaOi = prismaOi, filtrosTratamientos = filtrosTratamientos,
                obsRefraccion = obsRefraccion,
                patAmbliopia = pat[0], patConjuntivitis = pat[1], patOjoSeco = pat[2], patEstrabismo = pat[3],
                patBlefaritis = pat[4], patQueratocono = pat[5],
                obs = obs, diseno = diseno, material = material, saveError = saveError, token = token,
                onSaved = onFichaGuardada
            )
        }
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Invoked only while saveError holds a message.
            if (saveError.value != null) SaveErrorText(saveError)()
            FichaSeccion("Consulta") {
                FichaCampo("Fecha (AAAA-MM-DD)", fechaIso)
                FichaCampo("Motivo de consulta", motivo)
                FichaCampo("Enfermedad actual", enfermedadActual)
            }
            FichaSeccion("Antecedentes") {
                FichaCheck("Diabetes", antDiabetes)
                FichaCheck("HTA", antHta)
                // Where a setter object is passed, it replaces FichaCheck's default, which assigns
                // the state directly.
                FichaCheck("Dislipidemia", antDislipidemia, AntDislipidemiaSetter(antDislipidemia))
                FichaCheck("Tiroides", antTiroides, AntTiroidesSetter(antTiroides))
                FichaCheck("Alergias", antAlergias)
                FichaCheck("Glaucoma", antGlaucoma)
                FichaCheck("Catarata", antCatarata)
                FichaCheck("Cirugía refractiva", antCirugiaRefractiva)
                FichaCheck("Trauma ocular", antTraumaOcular)
                FichaCheck("Estrabismo", antEstrabismo)
                FichaCampo("Medicación actual", medicacionActual)
                FichaCampo("Otros antecedentes", antecedentes)
            }
            FichaSeccion("Lensometría") {
                // subList returns views of lenso, so these fields edit the same states the bottom
                // bar reads.
                FichaFila(listOf("Lenso OD Esf", "Lenso OD Cil", "Lenso OD Eje", "Lenso OD Add"), lenso.subList(0, 4))
                FichaFila(listOf("Lenso OI Esf", "Lenso OI Cil", "Lenso OI Eje", "Lenso OI Add"), lenso.subList(4, 8))
                FichaCampo("Tipo de lente", lensoTipo)
                FichaCampo("Notas de lensometría", lensometria)
            }
            FichaSeccion("Refracción") {
                // Labels are split to match od.subList: take(4) gives AVsc, Esf, Cil, Eje for
                // indexes 0 to 3, and drop(4) gives Add, AV, PH, AVVP for 4 to 7.
                val rx = listOf("AVsc", "Esf", "Cil", "Eje", "Add", "AV", "PH", "AVVP")
                FichaFila(rx.take(4).map { "OD $it" }, od.subList(0, 4))
                FichaFila(rx.drop(4).map { "OD $it" }, od.subList(4, 8))
                FichaFila(rx.take(4).map { "OI $it" }, oi.subList(0, 4))
                FichaFila(rx.drop(4).map { "OI $it" }, oi.subList(4, 8))
                FichaCampo("DP", dp)
                // Shows the derived diagnosis, which updates as refraction or pathology inputs
                // change.
                Text("Diagnóstico: ${diagnostico.value}", fontWeight = FontWeight.Bold, color = FichaText)
            }
            FichaSeccion("Salud ocular") {
                FichaCampo("Salud ocular", saludOcular)
                // For an edited exam this is the plain empty state from above, not a
                // BioMicroscopiaState.
                FichaCampo("Biomicroscopía", bioMicroscopia)
                FichaFila(listOf("Versiones", "Cover lejos", "Cover cerca"), mot.subList(0, 3))
                FichaFila(listOf("PPC", "Obs. motilidad"), mot.subList(3, 5))
                FichaFila(listOf("Excavación", "Mácula", "Vasos"), fondo)
                FichaFila(listOf("Retinoscopía", "Oftalmoscopía"), objetiva)
                FichaFila(listOf("Worth", "Hirschberg", "Ishihara", "Titmus"), sen.subList(0, 4))
                FichaFila(listOf("Amsler", "ARP", "ARN"), sen.subList(4, 7))
                FichaFila(listOf("OD K1", "OD K2", "OD Eje K"), k.subList(0, 3))
                FichaFila(listOf("OI K1", "OI K2", "OI Eje K"), k.subList(3, 6))
                // The prism pair is wrapped in a list on the spot so it can share one row.
                FichaFila(listOf("Prisma OD", "Prisma OI"), listOf(prismaOd, prismaOi))
                FichaCampo("Filtros y tratamientos", filtrosTratamientos)
                FichaCampo("Observaciones de refracción", obsRefraccion)
                // Ambliopía uses FichaCheck's default setter; the other five pass their own setter
                // objects.
                FichaCheck("Ambliopía", pat[0])
                FichaCheck("Conjuntivitis", pat[1], PatConjuntivitisSetter(pat[1]))
                FichaCheck("Ojo seco", pat[2], PatOjoSecoSetter(pat[2]))
                FichaCheck("Estrabismo (patología)", pat[3], PatEstrabismoSetter(pat[3]))
                FichaCheck("Blefaritis", pat[4], PatBlefaritisSetter(pat[4]))
                FichaCheck("Queratocono", pat[5], PatQueratoconoSetter(pat[5]))
            }
            FichaSeccion("Lentes recomendados") {
                // Each of these three passes a setter object in place of FichaCampo's default
                // assignment.
                FichaCampo("Diseño", diseno, DisenoSetter(diseno))
                FichaCampo("Material", material, MaterialSetter(material))
                FichaCampo("Observaciones", obs, ObsSetter(obs))
            }
        }
    }
}

/** The eight states of one eye's refraction, in RxOptometrica's order, seeded from a saved exam. */
private fun rxStates(rx: RxOptometrica?): List<MutableState<String>> =
    listOf(rx?.avsc, rx?.sph, rx?.cyl, rx?.eje, rx?.add, rx?.av, rx?.ph, rx?.avvp).map { mutableStateOf(it.orEmpty()) }

/**
 * A section card showing the title above the caller's fields.
 */
@Composable
private fun FichaSeccion(titulo: String, content: @Composable ColumnScope.() -> Unit) {
    Card(
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = OpticaThemeRuntime.card),
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(titulo, fontWeight = FontWeight.Bold, fontSize = 17.sp, color = FichaBlue)
            content()
        }
    }
}

/**
 * The default onChange writes typed text straight into state; a caller may pass another handler.
 */
@Composable
private fun FichaCampo(label: String, state: MutableState<String>, onChange: (String) -> Unit = { state.value = it }) {
    OutlinedTextField(state.value, onChange, label = { Text(label) }, modifier = Modifier.fillMaxWidth())
}

/**
 * zip stops at the shorter list, so three labels with two states yield two fields; weight(1f)
 * gives each field in the row an equal share of the width.
 */
@Composable
private fun FichaFila(labels: List<String>, states: List<MutableState<String>>) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        labels.zip(states).forEach { (label, state) ->
            OutlinedTextField(state.value, { state.value = it }, label = { Text(label, fontSize = 11.sp) },
                singleLine = true, modifier = Modifier.weight(1f))
        }
    }
}

/**
 * Same pattern for booleans: the default onChange assigns the new checked value to state.
 */
@Composable
private fun FichaCheck(label: String, state: MutableState<Boolean>, onChange: (Boolean) -> Unit = { state.value = it }) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().background(Color.Transparent)) {
        Checkbox(state.value, onChange)
        Text(label, color = FichaText)
    }
}
