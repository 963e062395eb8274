package com.dratetec

import java.text.SimpleDateFormat
import java.util.Locale

// Texts of the optometric exam: the form's ISO date against the records' dd/MM/yyyy, the three
// record fields the structured inputs are folded into, and the diagnosis the Rx suggests. With no
// structured input, each builder gives back the free text alone, so editing a saved exam (whose
// texts seed the free fields) saves the same text again.

/** yyyy-MM-dd → dd/MM/yyyy; text in any other form is kept as typed. */
fun isoToDisplay(iso: String): String = convertFichaDate(iso, "yyyy-MM-dd", "dd/MM/yyyy")

/** dd/MM/yyyy → yyyy-MM-dd, to seed the form's date from a saved exam. */
fun displayToIso(display: String): String = convertFichaDate(display, "dd/MM/yyyy", "yyyy-MM-dd")

private fun convertFichaDate(text: String, from: String, to: String): String {
    val parser = SimpleDateFormat(from, Locale.US).apply { isLenient = false }
    val date = runCatching { parser.parse(text.trim()) }.getOrNull() ?: return text.trim()
    return SimpleDateFormat(to, Locale.US).format(date)
}

fun construirAntecedentesTexto(
    diabetes: Boolean, hta: Boolean, dislipidemia: Boolean, tiroides: Boolean, alergias: Boolean,
    glaucoma: Boolean, catarata: Boolean, cirugiaRefractiva: Boolean, traumaOcular: Boolean,
    estrabismo: Boolean, medicacionActual: String, otros: String,
): String {
    val marcados = listOf(
        diabetes to "Diabetes", hta to "HTA", dislipidemia to "Dislipidemia", tiroides to "Tiroides",
        alergias to "Alergias", glaucoma to "Glaucoma", catarata to "Catarata",
        cirugiaRefractiva to "Cirugía refractiva", traumaOcular to "Trauma ocular", estrabismo to "Estrabismo",
    ).filter { it.first }.joinToString(", ") { it.second }
    return listOf(marcados, etiquetado("Medicación", medicacionActual), otros.trim())
        .filter { it.isNotBlank() }.joinToString(". ")
}

fun construirLensometriaTexto(
    odSph: String, odCyl: String, odEje: String, odAdd: String,
    oiSph: String, oiCyl: String, oiEje: String, oiAdd: String,
    tipo: String, notas: String,
): String {
    val ojos = listOf(rxTexto("OD", odSph, odCyl, odEje, odAdd), rxTexto("OI", oiSph, oiCyl, oiEje, oiAdd))
        .filter { it.isNotBlank() }.joinToString(" / ")
    return listOf(ojos, etiquetado("Tipo", tipo), notas.trim()).filter { it.isNotBlank() }.joinToString(". ")
}

private fun rxTexto(ojo: String, sph: String, cyl: String, eje: String, add: String): String {
    val partes = listOf(sph.trim(), cyl.trim(), eje.trim().let { if (it.isBlank()) "" else "x $it" },
        add.trim().let { if (it.isBlank()) "" else "ADD $it" }).filter { it.isNotBlank() }
    return if (partes.isEmpty()) "" else "$ojo ${partes.joinToString(" ")}"
}

fun construirSaludOcularTexto(
    saludOcular: String, bioMicroscopia: String,
    motVers: String, motCoverLejos: String, motCoverCerca: String, motPpc: String, motObs: String,
    foExc: String, foMac: String, foVasos: String,
    objRet: String, objOft: String,
    senWorth: String, senHirsch: String, senIshi: String, senTitmus: String, senAmsler: String, senArp: String, senArn: String,
    kOdK1: String, kOdK2: String, kOdEje: String, kOiK1: String, kOiK2: String, kOiEje: String,
    prismaOd: String, prismaOi: String,
    filtrosTratamientos: String, obsRefraccion: String,
    patAmbliopia: Boolean, patConjuntivitis: Boolean, patOjoSeco: Boolean,
    patEstrabismo: Boolean, patBlefaritis: Boolean, patQueratocono: Boolean,
): String {
    val patologias = listOf(
        patAmbliopia to "Ambliopía", patConjuntivitis to "Conjuntivitis", patOjoSeco to "Ojo seco",
        patEstrabismo to "Estrabismo", patBlefaritis to "Blefaritis", patQueratocono to "Queratocono",
    ).filter { it.first }.joinToString(", ") { it.second }
    return listOf(
        saludOcular.trim(),
        etiquetado("Biomicroscopía", bioMicroscopia),
        grupo("Motilidad", "Versiones" to motVers, "Cover test lejos" to motCoverLejos,
            "Cover test cerca" to motCoverCerca, "PPC" to motPpc, "Obs." to motObs),
        grupo("Fondo de ojo", "Excavación" to foExc, "Mácula" to foMac, "Vasos" to foVasos),
        grupo("Objetiva", "Retinoscopía" to objRet, "Oftalmoscopía" to objOft),
        grupo("Sensorial", "Worth" to senWorth, "Hirschberg" to senHirsch, "Ishihara" to senIshi,
            "Titmus" to senTitmus, "Amsler" to senAmsler, "ARP" to senArp, "ARN" to senArn),
        grupo("Queratometría", "OD K1" to kOdK1, "OD K2" to kOdK2, "OD eje" to kOdEje,
            "OI K1" to kOiK1, "OI K2" to kOiK2, "OI eje" to kOiEje),
        grupo("Prismas", "OD" to prismaOd, "OI" to prismaOi),
        etiquetado("Filtros/tratamientos", filtrosTratamientos),
        etiquetado("Obs. refracción", obsRefraccion),
        etiquetado("Patologías", patologias),
    ).filter { it.isNotBlank() }.joinToString("\n")
}

private fun etiquetado(etiqueta: String, valor: String): String =
    if (valor.isBlank()) "" else "$etiqueta: ${valor.trim()}"

private fun grupo(titulo: String, vararg campos: Pair<String, String>): String =
    etiquetado(titulo, campos.filter { it.second.isNotBlank() }.joinToString("; ") { "${it.first} ${it.second.trim()}" })

fun defaultBiomicroscopiaTexto(): String =
    "Párpados y anexos sin alteraciones. Conjuntiva clara. Córnea transparente. Cámara anterior formada. Cristalino transparente."

/**
 * The diagnosis the refraction and the marked pathologies suggest, e.g. "Miopía, Astigmatismo";
 * "" when they suggest none (the form then keeps the exam's own or "Evaluación General").
 */
fun diagnosticoSugerido(
    odSph: String, odCyl: String, odAdd: String, oiSph: String, oiCyl: String, oiAdd: String,
    patologias: List<Pair<Boolean, String>>,
): String {
    fun valor(text: String) = text.trim().replace(",", ".").toDoubleOrNull() ?: 0.0
    val esferas = listOf(valor(odSph), valor(oiSph))
    return listOf(
        esferas.any { it < 0 } to "Miopía",
        esferas.any { it > 0 } to "Hipermetropía",
        listOf(valor(odCyl), valor(oiCyl)).any { it != 0.0 } to "Astigmatismo",
        listOf(valor(odAdd), valor(oiAdd)).any { it > 0 } to "Presbicia",
    ).plus(patologias).filter { it.first }.joinToString(", ") { it.second }
}
