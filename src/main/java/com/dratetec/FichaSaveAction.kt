/*
 * Builds the click handler for the save button of an optometric record, and returns it without
 * saving anything yet. When the handler runs, it reads every screen state into a new
 * FichaOptometrica. When editing, it keeps the existing record's id, sourceIndex and rawJson. When
 * creating, it uses a random UUID, -1 and an empty string instead. History, lensometry and
 * ocular-health fields are each merged into one text by the construir…Texto helpers, and each
 * eye's refraction becomes its own RxOptometrica. The isSaving and saveError states are shared
 * with saveFichaOptometrica, which gets them together with onSaved so it can report how the save
 * ended.
 */
package com.dratetec

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ═══════════════════════════════════════════════════════════════════════════
// FACTORY — Construye el onClick del botón guardar
// ═══════════════════════════════════════════════════════════════════════════

fun crearAccionGuardar(
    scope:                  CoroutineScope,
    isSaving:               MutableState<Boolean>,
    saveError:              MutableState<String?>,
    token:                  String?,
    paciente:               Paciente,
    ficha:                  FichaOptometrica?,
    fechaIso:               MutableState<String>,
    motivo:                 MutableState<String>,
    enfermedadActual:       MutableState<String>,
    antDiabetes:            MutableState<Boolean>,
    antHta:                 MutableState<Boolean>,
    antDislipidemia:        MutableState<Boolean>,
    antTiroides:            MutableState<Boolean>,
    antAlergias:            MutableState<Boolean>,
    antGlaucoma:            MutableState<Boolean>,
    antCatarata:            MutableState<Boolean>,
    antCirugiaRefractiva:   MutableState<Boolean>,
    antTraumaOcular:        MutableState<Boolean>,
    antEstrabismo:          MutableState<Boolean>,
    medicacionActual:       MutableState<String>,
    antecedentes:           MutableState<String>,
    lensoOdSph:             MutableState<String>,
    lensoOdCyl:             MutableState<String>,
    lensoOdEje:             MutableState<String>,
    lensoOdAdd:             MutableState<String>,
    lensoOiSph:             MutableState<String>,
    lensoOiCyl:             MutableState<String>,
    lensoOiEje:             MutableState<String>,
    lensoOiAdd:             MutableState<String>,
    lensoTipo:              MutableState<String>,
    lensometria:            MutableState<String>,
    odAvsc:                 MutableState<String>,
    odSph:                  MutableState<String>,
    odCyl:                  MutableState<String>,
    odEje:                  MutableState<String>,
    odAdd:                  MutableState<String>,
    odAv:                   MutableState<String>,
    odPh:                   MutableState<String>,
    odAvvp:                 MutableState<String>,
    oiAvsc:                 MutableState<String>,
    oiSph:                  MutableState<String>,
    oiCyl:                  MutableState<String>,
    oiEje:                  MutableState<String>,
    oiAdd:                  MutableState<String>,
    oiAv:                   MutableState<String>,
    oiPh:                   MutableState<String>,
    oiAvvp:                 MutableState<String>,
    dp:                     MutableState<String>,
    diagnostico:            State<String>,   // solo lectura: State, no MutableState
    saludOcular:            MutableState<String>,
    bioMicroscopia:         MutableState<String>,
    motVers:                MutableState<String>,
    motCoverLejos:          MutableState<String>,
    motCoverCerca:          MutableState<String>,
    motPpc:                 MutableState<String>,
    motObs:                 MutableState<String>,
    foExc:                  MutableState<String>,
    foMac:                  MutableState<String>,
    foVasos:                MutableState<String>,
    objRet:                 MutableState<String>,
    objOft:                 MutableState<String>,
    senWorth:               MutableState<String>,
    senHirsch:              MutableState<String>,
    senIshi:                MutableState<String>,
    senTitmus:              MutableState<String>,
    senAmsler:              MutableState<String>,
    senArp:                 MutableState<String>,
    senArn:                 MutableState<String>,
    kOdK1:                  MutableState<String>,
    kOdK2:                  MutableState<String>,
    kOdEje:                 MutableState<String>,
    kOiK1:                  MutableState<String>,
    kOiK2:                  MutableState<String>,
    kOiEje:                 MutableState<String>,
    prismaOd:               MutableState<String>,
    prismaOi:               MutableState<String>,
    filtrosTratamientos:    MutableState<String>,
    obsRefraccion:          MutableState<String>,
    patAmbliopia:           MutableState<Boolean>,
    patConjuntivitis:       MutableState<Boolean>,
    patOjoSeco:             MutableState<Boolean>,
    patEstrabismo:          MutableState<Boolean>,
    patBlefaritis:          MutableState<Boolean>,
    patQueratocono:         MutableState<Boolean>,
    obs:                    MutableState<String>,
    diseno:                 MutableState<String>,
    material:               MutableState<String>,
    onSaved:                () -> Unit,
): () -> Unit = {
    val fichaNueva = FichaOptometrica(
        ficha?.id ?: UUID.randomUUID().toString(),
        paciente.doc,
        paciente.nombre,
        isoToDisplay(fechaIso.value),
        motivo.value,
        enfermedadActual.value,
        construirAntecedentesTexto(
            antDiabetes.value, antHta.value, antDislipidemia.value, antTiroides.value,
            antAlergias.value, antGlaucoma.value, antCatarata.value,
            antCirugiaRefractiva.value, antTraumaOcular.value, antEstrabismo.value,
            medicacionActual.value, antecedentes.value,
        ),
        construirLensometriaTexto(
            lensoOdSph.value, lensoOdCyl.value, lensoOdEje.value, lensoOdAdd.value,
            lensoOiSph.value, lensoOiCyl.value, lensoOiEje.value, lensoOiAdd.value,
            lensoTipo.value, lensometria.value,
        ),
        RxOptometrica(odAvsc.value, odSph.value, odCyl.value, odEje.value, odAdd.value, odAv.value, odPh.value, odAvvp.value),
        RxOptometrica(oiAvsc.value, oiSph.value, oiCyl.value, oiEje.value, oiAdd.value, oiAv.value, oiPh.value, oiAvvp.value),
        dp.value,
        diagnostico.value,
        construirSaludOcularTexto(
            saludOcular.value, bioMicroscopia.value,
            motVers.value, motCoverLejos.value, motCoverCerca.value, motPpc.value, motObs.value,
            foExc.value, foMac.value, foVasos.value,
            objRet.value, objOft.value,
            senWorth.value, senHirsch.value, senIshi.value, senTitmus.value, senAmsler.value, senArp.value, senArn.value,
            kOdK1.value, kOdK2.value, kOdEje.value, kOiK1.value, kOiK2.value, kOiEje.value,
            prismaOd.value, prismaOi.value,
            filtrosTratamientos.value, obsRefraccion.value,
            patAmbliopia.value, patConjuntivitis.value, patOjoSeco.value,
            patEstrabismo.value, patBlefaritis.value, patQueratocono.value,
        ),
        obs.value,
        diseno.value,
        material.value,
        ficha?.sourceIndex ?: -1,
        ficha?.rawJson ?: "",
    )
    if (!isSaving.value) {
        // Every field is read when the click runs, not when crearAccionGuardar is called, so the
        // record holds what is on screen at tap time. It is built before this guard, so a tap
        // during a save builds one and drops it. Raising the flag here, before the coroutine
        // starts, makes any further tap skip this block until the flag goes back to false. Nothing
        // in this function resets it; only saveFichaOptometrica, which receives isSaving, or other code
        // can re-enable saving.
        isSaving.value  = true
        // Clears any error left by an earlier attempt so it is not shown while this save runs.
        // saveFichaOptometrica gets the same saveError state, so whatever it sets there is what the screen
        // shows afterward.
        saveError.value = null
        // launch returns at once, so the click handler ends while the save is still running in the
        // caller's scope, and the button stays blocked only through isSaving. A null token becomes
        // an empty string through orEmpty before it is passed on. Both the newly built record and
        // the original ficha are handed over. The original is null when the record is new.
        scope.launch { saveFichaOptometrica(token.orEmpty(), fichaNueva, ficha, onSaved, saveError, isSaving) }
    }
}
