/*
 * Draws the bottom row of the ficha screen, with a cancel button and a save button side by side.
 * Cancel hands control straight back through onBack. Each tap on save calls crearAccionGuardar
 * with the caller's form states, token, paciente and ficha, then at once invokes the action it
 * returns, so a fresh action is built per tap rather than remembered between taps. The bar learns
 * how a save is going only by reading isSaving, which decides both whether save can be tapped and
 * whether it shows a spinner or its label. Because the bar keeps nothing between compositions, the
 * save lambda captures the parameter objects from the most recent composition.
 */
package com.dratetec

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Bottom bar for the ficha screen. It holds no state of its own; every form field arrives as state
 * owned by the caller and is passed through unchanged to crearAccionGuardar. isSaving and saveError are
 * handed over as MutableState so the save can report progress and errors back to the screen.
 */
@Composable
internal fun FichaBottomBar(
    onBack: () -> Unit,
    isSaving: MutableState<Boolean>,
    ficha: FichaOptometrica?,
    paciente: Paciente,
    scope: CoroutineScope,
    fechaIso: MutableState<String>,
    motivo: MutableState<String>,
    enfermedadActual: MutableState<String>,
    antDiabetes: MutableState<Boolean>,
    antHta: MutableState<Boolean>,
    antDislipidemia: MutableState<Boolean>,
    antTiroides: MutableState<Boolean>,
    antAlergias: MutableState<Boolean>,
    antGlaucoma: MutableState<Boolean>,
    antCatarata: MutableState<Boolean>,
    antCirugiaRefractiva: MutableState<Boolean>,
    antTraumaOcular: MutableState<Boolean>,
    antEstrabismo: MutableState<Boolean>,
    medicacionActual: MutableState<String>,
    antecedentes: MutableState<String>,
    lensoOdSph: MutableState<String>,
    lensoOdCyl: MutableState<String>,
    lensoOdEje: MutableState<String>,
    lensoOdAdd: MutableState<String>,
    lensoOiSph: MutableState<String>,
    lensoOiCyl: MutableState<String>,
    lensoOiEje: MutableState<String>,
    lensoOiAdd: MutableState<String>,
    lensoTipo: MutableState<String>,
    lensometria: MutableState<String>,
    odAvsc: MutableState<String>,
    odSph: MutableState<String>,
    odCyl: MutableState<String>,
    odEje: MutableState<String>,
    odAdd: MutableState<String>,
    odAv: MutableState<String>,
    odPh: MutableState<String>,
    odAvvp: MutableState<String>,
    oiAvsc: MutableState<String>,
    oiSph: MutableState<String>,
    oiCyl: MutableState<String>,
    oiEje: MutableState<String>,
    oiAdd: MutableState<String>,
    oiAv: MutableState<String>,
    oiPh: MutableState<String>,
    oiAvvp: MutableState<String>,
    dp: MutableState<String>,
    diagnostico: State<String>,
    saludOcular: MutableState<String>,
    bioMicroscopia: MutableState<String>,
    motVers: MutableState<String>,
    motCoverLejos: MutableState<String>,
    motCoverCerca: MutableState<String>,
    motPpc: MutableState<String>,
    motObs: MutableState<String>,
    foExc: MutableState<String>,
    foMac: MutableState<String>,
    foVasos: MutableState<String>,
    objRet: MutableState<String>,
    objOft: MutableState<String>,
    senWorth: MutableState<String>,
    senHirsch: MutableState<String>,
    senIshi: MutableState<String>,
    senTitmus: MutableState<String>,
    senAmsler: MutableState<String>,
    senArp: MutableState<String>,
    senArn: MutableState<String>,
    kOdK1: MutableState<String>,
    kOdK2: MutableState<String>,
    kOdEje: MutableState<String>,
    kOiK1: MutableState<String>,
    kOiK2: MutableState<String>,
    kOiEje: MutableState<String>,
    prismaOd: MutableState<String>,
    prismaOi: MutableState<String>,
    filtrosTratamientos: MutableState<String>,
    obsRefraccion: MutableState<String>,
    patAmbliopia: MutableState<Boolean>,
    patConjuntivitis: MutableState<Boolean>,
    patOjoSeco: MutableState<Boolean>,
    patEstrabismo: MutableState<Boolean>,
    patBlefaritis: MutableState<Boolean>,
    patQueratocono: MutableState<Boolean>,
    obs: MutableState<String>,
    diseno: MutableState<String>,
    material: MutableState<String>,
    saveError: MutableState<String?>,
    token: String,
    onSaved: () -> Unit
) {
    // The Row fills the width, then navigationBarsPadding adds the system navigation-bar inset,
    // and the fixed padding of 18 dp at the sides and 14 dp top and bottom is added on top of
    // that. The two add up, so the buttons sit 14 dp above the navigation bar rather than under
    // it. The 12 dp from spacedBy goes only between the two buttons, never at the outer edges.
    // Alignment.Top keeps the tops of both buttons level if one ends up taller than the other, for
    // example when the save button's content changes from label to spinner.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 18.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Cancel has weight 1 against the save button's 1.2, so the width left after padding and
        // the 12 dp gap is split in the ratio 1 : 1.2. With 300 dp left, cancel gets 300 / 2.2 ≈
        // 136 dp and save ≈ 164 dp. This button has no enabled argument and calls onBack directly,
        // so it can be tapped in every state, including while isSaving is true. It never reads or
        // writes isSaving or saveError itself.
        Button(
            onClick = onBack,
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(22.dp),
            colors = ButtonDefaults.buttonColors(containerColor = FichaGray, contentColor = FichaText)
        ) { Text("Cancelar", fontWeight = FontWeight.Bold) }

        // Every field goes to crearAccionGuardar as a State object rather than its value, so the values are
        // read when the button is tapped, not when this bar was last composed. diagnostico is only
        // a State, so crearAccionGuardar can read it but has no way to write it. The button is enabled only
        // while isSaving is false, so a tap during a save never reaches crearAccionGuardar.
        Button(
            onClick = {
                crearAccionGuardar(
                    scope = scope,
                    ficha = ficha,
                    paciente = paciente,
                    token = token,
                    fechaIso = fechaIso,
                    motivo = motivo,
                    enfermedadActual = enfermedadActual,
                    antDiabetes = antDiabetes,
                    antHta = antHta,
                    antDislipidemia = antDislipidemia,
                    antTiroides = antTiroides,
                    antAlergias = antAlergias,
                    antGlaucoma = antGlaucoma,
                    antCatarata = antCatarata,
                    antCirugiaRefractiva = antCirugiaRefractiva,
                    antTraumaOcular = antTraumaOcular,
                    antEstrabismo = antEstrabismo,
                    medicacionActual = medicacionActual,
                    antecedentes = antecedentes,
                    lensoOdSph = lensoOdSph,
                    lensoOdCyl = lensoOdCyl,
                    lensoOdEje = lensoOdEje,
                    lensoOdAdd = lensoOdAdd,
                    lensoOiSph = lensoOiSph,
                    lensoOiCyl = lensoOiCyl,
                    lensoOiEje = lensoOiEje,
                    lensoOiAdd = lensoOiAdd,
                    lensoTipo = lensoTipo,
                    lensometria = lensometria,
                    odAvsc = odAvsc,
                    odSph = odSph,
                    odCyl = odCyl,
                    odEje = odEje,
                    odAdd = odAdd,
                    odAv = odAv,
                    odPh = odPh,
                    odAvvp = odAvvp,
                    oiAvsc = oiAvsc,
                    oiSph = oiSph,
                    oiCyl = oiCyl,
                    oiEje = oiEje,
                    oiAdd = oiAdd,
                    oiAv = oiAv,
                    oiPh = oiPh,
                    oiAvvp = oiAvvp,
                    dp = dp,
                    diagnostico = diagnostico,
                    saludOcular = saludOcular,
                    bioMicroscopia = bioMicroscopia,
                    motVers = motVers,
                    motCoverLejos = motCoverLejos,
                    motCoverCerca = motCoverCerca,
                    motPpc = motPpc,
                    motObs = motObs,
                    foExc = foExc,
                    foMac = foMac,
                    foVasos = foVasos,
                    objRet = objRet,
                    objOft = objOft,
                    senWorth = senWorth,
                    senHirsch = senHirsch,
                    senIshi = senIshi,
                    senTitmus = senTitmus,
                    senAmsler = senAmsler,
                    senArp = senArp,
                    senArn = senArn,
                    kOdK1 = kOdK1,
                    kOdK2 = kOdK2,
                    kOdEje = kOdEje,
                    kOiK1 = kOiK1,
                    kOiK2 = kOiK2,
                    kOiEje = kOiEje,
                    prismaOd = prismaOd,
                    prismaOi = prismaOi,
                    filtrosTratamientos = filtrosTratamientos,
                    obsRefraccion = obsRefraccion,
                    patAmbliopia = patAmbliopia,
                    patConjuntivitis = patConjuntivitis,
                    patOjoSeco = patOjoSeco,
                    patEstrabismo = patEstrabismo,
                    patBlefaritis = patBlefaritis,
                    patQueratocono = patQueratocono,
                    obs = obs,
                    diseno = diseno,
                    material = material,
                    isSaving = isSaving,
                    saveError = saveError,
                    onSaved = onSaved
                )()
            },
            modifier = Modifier.weight(1.2f),
            enabled = !isSaving.value,
            shape = RoundedCornerShape(22.dp),
            colors = ButtonDefaults.buttonColors(containerColor = FichaBlue, contentColor = Color.White)
        ) {
            // This content reads the same isSaving.value as the enabled flag above. A single
            // change to that state therefore recomposes the button with the spinner and the
            // disabled look together, and back to the label and the enabled look together. The
            // spinner's color is set to white explicitly, so it does not take the content color
            // the button would otherwise use while disabled. Its fixed 22 dp size and 2.5 dp
            // stroke keep it small inside the rounded button. When isSaving turns false again, the
            // label returns, whether saveError was set or onSaved was called.
            if (isSaving.value) CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.5.dp, color = Color.White)
            else Text("Guardar y Finalizar", fontWeight = FontWeight.Bold)
        }
    }
}
