/*
 * Reads clinical records (fichas) and work orders from the org.json objects stored in the
 * workspace record, and writes them back. It also maps two stored shapes of the shop's settings
 * into CertificadoEmpresaConfig. Readers tolerate partial entries: absent text reads as empty, and
 * numbers and states get defaults. A patient's document and name are found under several key
 * names, and a ficha without an id gets one derived from its content. Writers put every field the
 * type carries over a copy of the stored entry. looksLikeFichaClinicaJson tells a ficha from an
 * order or movement by its keys alone.
 */
package com.dratetec

import android.content.Context
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// JSON forms of the workspace record's entries (fichas_clinicas, pedidos) and the dates the data
// layer writes. Unknown keys of a stored entry survive a round trip: toJson starts from them.

/** The date shown and stored on fichas, orders and payments, e.g. "17/12/2026". */
fun todayDisplay(): String = SimpleDateFormat("dd/MM/yyyy", Locale.US).format(Date())

/** A movement's fecha, in the same form as the finance screens write (todayShortApp). */
fun todayShort(): String = todayShortApp()

/** A movement's createdAt, e.g. "2026-12-18T09:15:00Z". */
fun todayIso(): String = Instant.now().toString()

/**
 * Writes all eight refraction values under their own names; toRx reads the same eight keys back.
 */
private fun RxOptometrica.toJson(): JSONObject = JSONObject()
    .put("avsc", avsc).put("sph", sph).put("cyl", cyl).put("eje", eje)
    .put("add", add).put("av", av).put("ph", ph).put("avvp", avvp)

/**
 * A missing eye object gives an RxOptometrica with its default values; inside a present one, an
 * absent key reads as empty text.
 */
private fun JSONObject?.toRx(): RxOptometrica = if (this == null) RxOptometrica() else RxOptometrica(
    optString("avsc"), optString("sph"), optString("cyl"), optString("eje"),
    optString("add"), optString("av"), optString("ph"), optString("avvp")
)

/**
 * Parses the text into a new object, so the puts that follow never change the caller's entry; text
 * that does not parse gives an empty object instead of an exception.
 */
private fun copyOf(raw: String): JSONObject = try { JSONObject(raw) } catch (_: Exception) { JSONObject() }

/**
 * Starts from the entry the ficha was read from (rawJson); each modeled field then replaces its
 * stored value, and od and oi are rebuilt as new objects.
 */
fun FichaOptometrica.toJson(): JSONObject = copyOf(rawJson)
    .put("id", id).put("pacDoc", pacDoc).put("pacNombre", pacNombre).put("fecha", fecha)
    .put("motivo", motivo).put("enfermedadActual", enfermedadActual).put("antecedentes", antecedentes)
    .put("lensometria", lensometria).put("od", od.toJson()).put("oi", oi.toJson()).put("dp", dp)
    .put("diag", diag).put("saludOcular", saludOcular).put("obs", obs)
    .put("diseno", diseno).put("material", material)

/** A stored ficha without an id gets its stable derived one, so its key stays the same (stableArrayKey). */
fun JSONObject.toFichaOptometrica(): FichaOptometrica = FichaOptometrica(
    id = optString("id").trim().ifBlank { stableFichaId() },
    pacDoc = optPacienteDocFlexible(),
    pacNombre = optPacienteNombreFlexible(),
    fecha = optString("fecha"),
    motivo = optString("motivo"),
    enfermedadActual = optString("enfermedadActual"),
    antecedentes = optString("antecedentes"),
    lensometria = optString("lensometria"),
    od = optJSONObject("od").toRx(),
    oi = optJSONObject("oi").toRx(),
    dp = optString("dp"),
    diag = optString("diag"),
    saludOcular = optString("saludOcular"),
    obs = optString("obs"),
    diseno = optString("diseno"),
    material = optString("material"),
    rawJson = toString()
)

/**
 * sourceIndex records where the entry sat in the array it was read from; toFichaOptometrica does
 * not set it.
 */
fun fichaFromJson(obj: JSONObject, sourceIndex: Int): FichaOptometrica =
    obj.toFichaOptometrica().copy(sourceIndex = sourceIndex)

/**
 * previous, when given, is the stored entry whose other keys are kept under the fields written
 * here.
 */
fun OrdenTrabajo.toJson(previous: JSONObject? = null): JSONObject {
    // Each payment is written with exactly these five keys, in list order.
    val pagosJson = JSONArray()
    pagos.forEach {
        pagosJson.put(JSONObject().put("id", it.id).put("fecha", it.fecha).put("monto", it.monto).put("metodo", it.metodo).put("nota", it.nota))
    }
    // With no previous, the object holds only the keys written here. lentesParam and pagos are
    // replaced by new objects, so keys inside the stored ones that this code does not write are
    // not kept.
    return copyOf(previous?.toString().orEmpty())
        .put("id", id).put("pacDoc", pacDoc).put("pacNombre", pacNombre).put("fecha", fecha)
        .put("fechaEntrega", fechaEntrega).put("lab", lab).put("estado", estado)
        .put("total", total).put("abono", abono).put("saldo", saldo).put("pago", pago)
        .put("planAcumulativo", planAcumulativo)
        .put(
            "lentesParam", JSONObject().put("diseno", lentesParam.diseno).put("material", lentesParam.material)
                .put("armazon", lentesParam.armazon).put("cristales", lentesParam.cristales)
        )
        .put("pagos", pagosJson)
        .put("fichaIdx", fichaIdx)
}

/** A missing saldo is what is left of the total after the abono. */
fun ordenFromJson(obj: JSONObject, sourceIndex: Int): OrdenTrabajo {
    // A total that reads as NaN becomes 0.0, like a missing one; abono below gets the same
    // treatment before the saldo is derived from both.
    val total = obj.optDouble("total", 0.0).takeIf { !it.isNaN() } ?: 0.0
    val abono = obj.optDouble("abono", 0.0).takeIf { !it.isNaN() } ?: 0.0
    val lentes = obj.optJSONObject("lentesParam") ?: JSONObject()
    val pagosJson = OpticaRepository.jsonArray(obj, "pagos")
    // Entries of pagos that are not objects are dropped by mapNotNull.
    val pagos = (0 until pagosJson.length()).mapNotNull { pagosJson.optJSONObject(it) }.map {
        // A payment without an id gets a fresh random UUID, so reading the same unsaved entry
        // twice gives different ids; metodo defaults to "Efectivo".
        PagoOrden(
            id = it.optString("id").ifBlank { java.util.UUID.randomUUID().toString() },
            fecha = it.optString("fecha"),
            monto = it.optDouble("monto", 0.0),
            metodo = it.optString("metodo", "Efectivo"),
            nota = it.optString("nota")
        )
    }
    // Defaults for absent keys are estado "En Laboratorio", pago "Efectivo", planAcumulativo false
    // and fichaIdx -1. Saldo example: total 120 and abono 50 with no saldo key give 70, and abono
    // 150 gives 0, not -30. A stored saldo is used as it is, even if it differs from total minus
    // abono.
    return OrdenTrabajo(
        id = obj.optString("id"),
        pacDoc = obj.optPacienteDocFlexible(),
        pacNombre = obj.optPacienteNombreFlexible(),
        fecha = obj.optString("fecha"),
        fechaEntrega = obj.optString("fechaEntrega"),
        lab = obj.optString("lab"),
        estado = obj.optString("estado").ifBlank { "En Laboratorio" },
        total = total,
        abono = abono,
        saldo = if (obj.has("saldo")) obj.optDouble("saldo", 0.0) else (total - abono).coerceAtLeast(0.0),
        pago = obj.optString("pago", "Efectivo"),
        planAcumulativo = obj.optBoolean("planAcumulativo", false),
        lentesParam = LentesOrden(lentes.optString("diseno"), lentes.optString("material"), lentes.optString("armazon"), lentes.optString("cristales")),
        pagos = pagos,
        fichaIdx = obj.optInt("fichaIdx", -1),
        sourceIndex = sourceIndex
    )
}

/**
 * Only the fallback's sourceIndex is used, and -1 when there is none; the fallback's other fields
 * are not merged in.
 */
fun JSONObject.toOrdenTrabajo(fallback: OrdenTrabajo? = null): OrdenTrabajo =
    ordenFromJson(this, fallback?.sourceIndex ?: -1)

/**
 * Keys that mark an exam record; any one of them is enough.
 */
private val FICHA_KEYS = listOf("od", "oi", "lensometria", "diag", "motivo", "saludOcular", "enfermedadActual")
/**
 * Keys of orders and movements; any one of them rules a ficha out, so {"od":{},"total":50} is not
 * a ficha.
 */
private val ORDEN_KEYS = listOf("total", "estado", "lab", "abono", "saldo", "monto", "tipo")

/** A ficha carries exam keys and none of an order's or a movement's. */
fun JSONObject.looksLikeFichaClinicaJson(): Boolean =
    FICHA_KEYS.any { has(it) } && ORDEN_KEYS.none { has(it) }

/** The same ficha always gives the same id: "ficha_legacy_" and a digest of its patient, date and exam. */
fun JSONObject.stableFichaId(): String {
    // The values are joined with "|", and absent ones add empty text. The eye objects enter as
    // their JSON text, so changing any of these values changes the id.
    val basis = listOf(
        optPacienteDocFlexible(), optString("fecha"), optString("motivo"), optString("diag"),
        optString("lensometria"), optJSONObject("od")?.toString().orEmpty(), optJSONObject("oi")?.toString().orEmpty()
    ).joinToString("|")
    // SHA-256 over the text's UTF-8 bytes, which Kotlin's toByteArray uses by default.
    val digest = java.security.MessageDigest.getInstance("SHA-256").digest(basis.toByteArray())
    // Only the first 8 of the 32 digest bytes are kept, printed as 16 lowercase hex digits, two
    // per byte.
    return "ficha_legacy_" + digest.take(8).joinToString("") { "%02x".format(it) }
}

/**
 * Top-level keys are tried in the given order before the nested paciente object is looked at. A
 * string counts only if it is not blank, and it is trimmed; a number is turned into text. Example:
 * {"doc":" 123 ","paciente":{"pacDoc":"9"}} gives "123".
 */
private fun JSONObject.firstText(keys: List<String>): String {
    for (key in keys) {
        val value = opt(key)
        if (value is String && value.isNotBlank()) return value.trim()
        if (value is Number) return value.toString()
    }
    // Inside paciente each key goes through optString, so a number there is read as text too; when
    // nothing is found the result is "".
    return optJSONObject("paciente")?.let { paciente -> keys.firstNotNullOfOrNull { paciente.optString(it).trim().ifBlank { null } } }.orEmpty()
}

/** The patient's document under any of the names entries use, or "". */
fun JSONObject.optPacienteDocFlexible(): String = firstText(listOf("pacDoc", "pacienteDoc", "doc", "documento"))

/**
 * Same lookup as for the document, over the name keys.
 */
fun JSONObject.optPacienteNombreFlexible(): String = firstText(listOf("pacNombre", "pacienteNombre", "nombre"))

/** The shop's data as the settings screen stores them (flat emp_* / prof_* keys). */
fun JSONObject.configFromJson(): CertificadoEmpresaConfig {
    // Supplies the values for fields the shop has left blank.
    val defaults = CertificadoEmpresaConfig()
    // Address and city are joined with ", ", and a blank one is skipped. "Av. 1" and "Quito" give
    // "Av. 1, Quito"; a city alone gives "Quito".
    val direccion = listOf(optString("emp_dir"), optString("emp_ciudad")).filter { it.isNotBlank() }.joinToString(", ")
    // ruc, registroProfesional, logo and firma have no fallback and stay empty when absent; correo
    // is not read here, so it keeps the constructor's default.
    return CertificadoEmpresaConfig(
        nombreEmpresa = optString("emp_nombre").ifBlank { defaults.nombreEmpresa },
        ruc = optString("emp_ruc"),
        direccion = direccion.ifBlank { defaults.direccion },
        telefono = optString("emp_tel").ifBlank { defaults.telefono },
        profesional = optString("prof_nombre").ifBlank { defaults.profesional },
        registroProfesional = optString("prof_registro"),
        logoBase64 = optString("emp_logo"),
        firmaBase64 = optString("prof_firma")
    )
}

/** A certificado_empresa object (the config's own field names); blank fields come from this device's saved settings. */
fun JSONObject.toCertificadoEmpresaConfig(context: Context): CertificadoEmpresaConfig {
    // Loaded once per call, even when the object fills every field.
    val local = CertificadoEmpresaConfig.cargar(context)
    // Each field comes from the object unless it is blank, then from the local settings, so one
    // config can mix both sources field by field.
    return CertificadoEmpresaConfig(
        nombreEmpresa = optString("nombreEmpresa").ifBlank { local.nombreEmpresa },
        ruc = optString("ruc").ifBlank { local.ruc },
        direccion = optString("direccion").ifBlank { local.direccion },
        telefono = optString("telefono").ifBlank { local.telefono },
        correo = optString("correo").ifBlank { local.correo },
        profesional = optString("profesional").ifBlank { local.profesional },
        registroProfesional = optString("registroProfesional").ifBlank { local.registroProfesional },
        logoBase64 = optString("logoBase64").ifBlank { local.logoBase64 },
        firmaBase64 = optString("firmaBase64").ifBlank { local.firmaBase64 }
    )
}
