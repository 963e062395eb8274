/*
 * Draws a one-page A4 visual-health certificate from patient, exam and company data onto a PDF
 * canvas, saves it in the app cache, and then shares it or sends it to the system print service.
 * generarPdfCertificadoVisual drives drawCertificadoPage, which lays the page out from top to
 * bottom with a running y coordinate. It hands rows, text blocks and wrapping to the private
 * helpers, while the signature area is placed from the page bottom. Sharing and printing both take
 * the file that generation returned. The helpers share and change Paint objects, so an alignment
 * or typeface that one call sets carries into the next draw.
 */
package com.dratetec

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap as AndroidBitmap
import android.graphics.BitmapFactory as AndroidBitmapFactory
import android.graphics.Canvas as AndroidCanvas
import android.graphics.Color as AndroidColor
import android.graphics.Paint as AndroidPaint
import android.graphics.RectF
import android.graphics.Typeface as AndroidTypeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.util.Base64
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.Normalizer
import java.util.Locale

/**
 * Holds no state; each call works only from its arguments.
 */
internal object CertificadoAndroidActions {

    /**
     * Writes to cache/certificados/Certificado_Visual_<doc>.pdf, so a later certificate for the
     * same document number overwrites the earlier one. A blank document gives "paciente", and a
     * document like "12.345" becomes "12_345". Write failures propagate to the caller after the
     * document is closed.
     */
    fun generarPdfCertificadoVisual(
        context: Context,
        paciente: Paciente,
        ficha: FichaOptometrica,
        empresa: CertificadoEmpresaConfig,
        fechaEmision: String,
        edad: String,
        antecedentes: String,
        incluirMotivo: Boolean,
        incluirSalud: Boolean,
        incluirMotilidad: Boolean
    ): File {
        // The file sits in the app cache, which the system may clear, so callers should use the
        // returned File right away rather than expect it to persist.
        val dir = File(context.cacheDir, "certificados").apply { if (!exists()) mkdirs() }
        val safeName = sanitizeFileName(paciente.doc.ifBlank { "paciente" })
        val file = File(dir, "Certificado_Visual_$safeName.pdf")

        val document = PdfDocument()
        try {
            // A4 page size in PostScript points
            val pageInfo = PdfDocument.PageInfo.Builder(595, 842, 1).create()
            val page = document.startPage(pageInfo)
            val canvas = page.canvas

            drawCertificadoPage(
                canvas = canvas,
                pageWidth = pageInfo.pageWidth,
                pageHeight = pageInfo.pageHeight,
                paciente = paciente,
                ficha = ficha,
                empresa = empresa,
                fechaEmision = fechaEmision,
                edad = edad,
                antecedentes = antecedentes,
                incluirMotivo = incluirMotivo,
                incluirSalud = incluirSalud,
                incluirMotilidad = incluirMotilidad
            )

            // The page must be finished before writeTo; close() frees the document even when drawing
            // or writing fails.
            document.finishPage(page)
            FileOutputStream(file).use { document.writeTo(it) }
        } finally {
            document.close()
        }

        return file
    }

    /**
     * Sends the file through an ACTION_SEND chooser. getUriForFile throws if the manifest's
     * FileProvider paths do not cover this cache folder.
     */
    fun compartirPdfCertificado(context: Context, pdfFile: File) {
        val uri = getFileUri(context, pdfFile)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, pdfFile.nameWithoutExtension)
            // The read grant lets the receiving app open the content URI without any storage
            // permission of its own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        val chooser = Intent.createChooser(intent, "Enviar certificado")
        // NEW_TASK lets this start from a context that is not an Activity, such as the application
        // context.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }

    /**
     * PrintManager.print needs an Activity context, so the context is unwrapped first. The print
     * system then calls the adapter asynchronously to read the file.
     */
    fun imprimirPdfCertificado(context: Context, pdfFile: File) {
        val activity = context.findActivity()
            ?: throw IllegalStateException("No se encontró una Activity para abrir la ventana de impresión.")

        val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
        val jobName = pdfFile.nameWithoutExtension
        // These attributes are the preselected A4, colour, no-margin options; the user can still
        // change them in the print dialog.
        val attrs = PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build()

        printManager.print(jobName, PdfFilePrintDocumentAdapter(pdfFile), attrs)
    }

    /**
     * The authority is the package name plus ".fileprovider" and must match the provider declared
     * for the app.
     */
    private fun getFileUri(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}

/** The letterhead's contact line: the non-blank items joined by " · " (the page prints two a line). */
internal fun buildEmpresaInfo(empresa: CertificadoEmpresaConfig): String = listOf(
    empresa.ruc.takeIf { it.isNotBlank() }?.let { "RUC: $it" },
    empresa.direccion.takeIf { it.isNotBlank() },
    empresa.telefono.takeIf { it.isNotBlank() }?.let { "Tel: $it" },
    empresa.correo.takeIf { it.isNotBlank() },
).filterNotNull().joinToString(" · ")

/** Hands a finished PDF file to the print framework as one document. */
internal class PdfFilePrintDocumentAdapter(private val file: File) : PrintDocumentAdapter() {
    // Reports a single document with an unknown page count. Passing true marks the layout as
    // changed, so the framework goes on to call onWrite.
    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes?,
        cancellationSignal: CancellationSignal?,
        callback: LayoutResultCallback,
        extras: Bundle?
    ) {
        if (cancellationSignal?.isCanceled == true) return callback.onLayoutCancelled()
        val info = PrintDocumentInfo.Builder(file.name).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build()
        callback.onLayoutFinished(info, true)
    }

    // Copies the whole file whatever page ranges are asked for and reports ALL_PAGES. Cancellation
    // is only checked after the copy. Any exception goes to onWriteFailed with its message, which
    // may be null.
    override fun onWrite(
        pages: Array<out PageRange>?,
        destination: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal?,
        callback: WriteResultCallback
    ) {
        try {
            FileInputStream(file).use { input -> FileOutputStream(destination.fileDescriptor).use { input.copyTo(it) } }
            if (cancellationSignal?.isCanceled == true) callback.onWriteCancelled()
            else callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        } catch (e: Exception) {
            callback.onWriteFailed(e.message)
        }
    }
}

/**
 * Works in PDF points with y growing downward, and text is drawn at its baseline. Each section
 * helper returns the bottom of what it drew, and the caller adds a gap before the next heading.
 */
internal fun drawCertificadoPage(
    canvas: AndroidCanvas,
    pageWidth: Int,
    pageHeight: Int,
    paciente: Paciente,
    ficha: FichaOptometrica,
    empresa: CertificadoEmpresaConfig,
    fechaEmision: String,
    edad: String,
    antecedentes: String,
    incluirMotivo: Boolean,
    incluirSalud: Boolean,
    incluirMotilidad: Boolean
) {
    // On the 595-point width this gives a contentWidth of 499.
    val margin = 48f
    val contentWidth = pageWidth - (margin * 2)
    val primary = AndroidColor.rgb(37, 99, 235)
    val textPrimary = AndroidColor.rgb(15, 23, 42)
    val textSecondary = AndroidColor.rgb(71, 85, 105)
    val surface = AndroidColor.rgb(248, 250, 252)
    val border = AndroidColor.rgb(226, 232, 240)

    // This paint is reused. The company name uses it at 16f, and the certificate heading later
    // recolours it and sets 17f.
    val titlePaint = AndroidPaint(AndroidPaint.ANTI_ALIAS_FLAG).apply {
        color = primary
        textSize = 18f
        typeface = AndroidTypeface.create(AndroidTypeface.DEFAULT, AndroidTypeface.BOLD)
        textAlign = AndroidPaint.Align.CENTER
    }
    val infoPaint = AndroidPaint(AndroidPaint.ANTI_ALIAS_FLAG).apply {
        color = textSecondary
        textSize = 9.5f
        textAlign = AndroidPaint.Align.CENTER
    }
    val bodyPaint = AndroidPaint(AndroidPaint.ANTI_ALIAS_FLAG).apply {
        color = textPrimary
        textSize = 11f
    }
    val labelPaint = AndroidPaint(AndroidPaint.ANTI_ALIAS_FLAG).apply {
        color = textSecondary
        textSize = 10.5f
        typeface = AndroidTypeface.create(AndroidTypeface.DEFAULT, AndroidTypeface.BOLD)
    }
    val sectionPaint = AndroidPaint(AndroidPaint.ANTI_ALIAS_FLAG).apply {
        color = textPrimary
        textSize = 13.5f
        typeface = AndroidTypeface.create(AndroidTypeface.DEFAULT, AndroidTypeface.BOLD)
    }
    val smallPaint = AndroidPaint(AndroidPaint.ANTI_ALIAS_FLAG).apply {
        color = textSecondary
        textSize = 9.5f
    }
    val fillPaint = AndroidPaint(AndroidPaint.ANTI_ALIAS_FLAG).apply {
        color = surface
        style = AndroidPaint.Style.FILL
    }
    val strokePaint = AndroidPaint(AndroidPaint.ANTI_ALIAS_FLAG).apply {
        color = border
        style = AndroidPaint.Style.STROKE
        strokeWidth = 1.2f
    }

    // The logo's top edge sits here, to the left, while the company name is centered on a baseline
    // of 54.
    var y = 34f
    decodeBase64Image(empresa.logoBase64)?.let { logo ->
        val maxW = 120f
        val maxH = 55f
        // Fits the logo inside a 120×55 box and keeps its aspect ratio. For example, a 300×100
        // image gives ratio min(0.4, 0.55) = 0.4 and is drawn at 120×40.
        val ratio = minOf(maxW / logo.width, maxH / logo.height)
        val drawW = logo.width * ratio
        val drawH = logo.height * ratio
        canvas.drawBitmap(
            logo,
            null,
            RectF(margin, y, margin + drawW, y + drawH),
            null
        )
    }

    titlePaint.textSize = 16f
    canvas.drawText(
        empresa.nombreEmpresa.uppercase(Locale.getDefault()),
        pageWidth / 2f,
        54f,
        titlePaint
    )

    // The contact string is split back into items and printed two per centered row, 13 points
    // apart. Four items give rows at baselines 71 and 84.
    val infoLines = buildEmpresaInfo(empresa).split(" · ").filter { it.isNotBlank() }
    var infoY = 71f
    infoLines.chunked(2).forEach { pair ->
        canvas.drawText(
            pair.joinToString(" · "),
            pageWidth / 2f,
            infoY,
            infoPaint
        )
        infoY += 13f
    }

    val linePaint = AndroidPaint(AndroidPaint.ANTI_ALIAS_FLAG).apply {
        color = primary
        strokeWidth = 2f
    }
    // This rule at y = 100 closes the letterhead, and the heading below starts at a fixed y of
    // 134.
    canvas.drawLine(margin, 100f, pageWidth - margin, 100f, linePaint)

    y = 134f
    titlePaint.apply {
        color = textPrimary
        textSize = 17f
    }
    canvas.drawText("CERTIFICADO DE SALUD VISUAL", pageWidth / 2f, y, titlePaint)
    y += 34f

    bodyPaint.apply { textSize = 11.5f }
    // Returns the baseline after the last wrapped line, so the summary box starts 12 points below
    // the text.
    y = drawWrappedText(
        canvas = canvas,
        text = "Se certifica que se ha realizado una evaluación optométrica integral al paciente descrito a continuación:",
        x = margin,
        y = y,
        maxWidth = contentWidth,
        paint = bodyPaint,
        lineHeight = 16f
    )
    y += 12f

    // The 92-point box holds four rows at baselines +25, +44, +63 and +82. Values end 18 points
    // inside the right edge, so with a margin of 48 they stop at x = 529.
    val summaryHeight = 92f
    canvas.drawRoundRect(margin, y, pageWidth - margin, y + summaryHeight, 16f, 16f, fillPaint)
    canvas.drawRoundRect(margin, y, pageWidth - margin, y + summaryHeight, 16f, 16f, strokePaint)
    val infoX = margin + 18f
    var rowY = y + 25f
    drawLabelValue(canvas, "Paciente:", paciente.nombre, infoX, rowY, contentWidth - 36f, labelPaint, bodyPaint)
    rowY += 19f
    drawLabelValue(canvas, "Documento:", paciente.doc, infoX, rowY, contentWidth - 36f, labelPaint, bodyPaint)
    rowY += 19f
    drawLabelValue(canvas, "Edad:", edad.ifBlank { "--" }, infoX, rowY, contentWidth - 36f, labelPaint, bodyPaint)
    rowY += 19f
    drawLabelValue(canvas, "Fecha emisión:", fechaEmision, infoX, rowY, contentWidth - 36f, labelPaint, bodyPaint)
    // Moves below the box and leaves a 28-point gap before the refraction section.
    y += summaryHeight + 28f

    canvas.drawText("Valores refractivos", margin, y, sectionPaint)
    y += 16f
    // Each Rx card is 45 points tall. OD and OI are 8 points apart, with 22 points before the D.P.
    // line.
    y = drawRxRow(canvas, "OD", ficha.od, margin, y, contentWidth, primary, textPrimary, textSecondary, surface) + 8f
    y = drawRxRow(canvas, "OI", ficha.oi, margin, y, contentWidth, primary, textPrimary, textSecondary, surface) + 22f
    drawLabelValue(canvas, "D.P.:", ficha.dp.ifBlank { "--" }, margin, y, contentWidth, labelPaint, bodyPaint)
    y += 28f

    canvas.drawText("Antecedentes generales", margin, y, sectionPaint)
    y += 16f
    // This block prints the antecedentes parameter and shows "Ninguno" when it is blank.
    y = drawSoftBlock(canvas, antecedentes.ifBlank { "Ninguno" }, margin, y, contentWidth, fillPaint, bodyPaint)

    // Optional sections appear only when their flag is on and their text is non-blank. Each one
    // adds a 16-point gap, a heading and a wrapped block.
    if (incluirMotivo && ficha.motivo.isNotBlank()) {
        y += 16f
        canvas.drawText("Motivo de consulta e historia", margin, y, sectionPaint)
        y += 16f
        y = drawSoftBlock(canvas, ficha.motivo, margin, y, contentWidth, fillPaint, bodyPaint)
    }

    if (incluirSalud && ficha.saludOcular.isNotBlank()) {
        y += 16f
        canvas.drawText("Salud ocular", margin, y, sectionPaint)
        y += 16f
        y = drawSoftBlock(canvas, ficha.saludOcular, margin, y, contentWidth, fillPaint, bodyPaint)
    }

    // This section prints ficha.antecedentes, which is a different value from the antecedentes
    // parameter drawn above.
    if (incluirMotilidad && ficha.antecedentes.isNotBlank()) {
        y += 16f
        canvas.drawText("Motilidad ocular y binocularidad", margin, y, sectionPaint)
        y += 16f
        y = drawSoftBlock(canvas, ficha.antecedentes, margin, y, contentWidth, fillPaint, bodyPaint)
    }

    y += 18f
    canvas.drawText("Diagnóstico clínico", margin, y, sectionPaint)
    y += 16f
    // A blank diagnosis prints "Evaluación General", and a blank plan below prints the default
    // recommendation text.
    y = drawSoftBlock(
        canvas,
        ficha.diag.ifBlank { "Evaluación General" },
        margin,
        y,
        contentWidth,
        fillPaint,
        bodyPaint
    )

    y += 18f
    canvas.drawText("Plan y recomendaciones", margin, y, sectionPaint)
    y += 16f
    drawSoftBlock(
        canvas,
        ficha.obs.ifBlank { "Se recomienda el uso de corrección óptica según prescripción y asistir a control preventivo anual." },
        margin,
        y,
        contentWidth,
        fillPaint,
        bodyPaint
    )

    // The signature area is anchored to the page bottom, at 842 − 105 = 737, and does not depend
    // on how far the sections reached.
    val signatureBottom = pageHeight - 105f
    decodeBase64Image(empresa.firmaBase64)?.let { firma ->
        val maxW = 150f
        val maxH = 50f
        // Fits the signature into 150×50 and centers it with its top at 693, so a full 50-point
        // image ends 6 points below the signature line.
        val ratio = minOf(maxW / firma.width, maxH / firma.height)
        val drawW = firma.width * ratio
        val drawH = firma.height * ratio
        val x = (pageWidth - drawW) / 2f
        val yy = signatureBottom - 44f
        canvas.drawBitmap(firma, null, RectF(x, yy, x + drawW, yy + drawH), null)
    }

    val centerX = pageWidth / 2f
    val lineStartX = centerX - 120f
    val lineEndX = centerX + 120f
    canvas.drawLine(lineStartX, signatureBottom, lineEndX, signatureBottom, AndroidPaint(AndroidPaint.ANTI_ALIAS_FLAG).apply { color = textPrimary; strokeWidth = 1f })
    // bodyPaint is left-aligned and normal after the last drawLabelValue call. It is switched to
    // centered bold for the name, then set back to normal but stays centered.
    smallPaint.textAlign = AndroidPaint.Align.CENTER
    canvas.drawText("Sello y Firma del Profesional", centerX, signatureBottom + 15f, smallPaint)
    bodyPaint.textAlign = AndroidPaint.Align.CENTER
    bodyPaint.typeface = AndroidTypeface.create(AndroidTypeface.DEFAULT, AndroidTypeface.BOLD)
    canvas.drawText(empresa.profesional, centerX, signatureBottom + 32f, bodyPaint)
    bodyPaint.typeface = AndroidTypeface.create(AndroidTypeface.DEFAULT, AndroidTypeface.NORMAL)
    // The registration line is only printed when a registration is configured.
    if (empresa.registroProfesional.isNotBlank()) {
        canvas.drawText("Reg. Profesional: ${empresa.registroProfesional}", centerX, signatureBottom + 48f, smallPaint)
    }
}

/**
 * Draws a fixed 45-point card with the eye label at baseline +19 and the values at +36. Blank
 * values print 0.00, 0°, +0.00 and 20/20. The value line is not wrapped. Returns the card's bottom
 * edge.
 */
private fun drawRxRow(
    canvas: AndroidCanvas,
    label: String,
    rx: RxOptometrica,
    x: Float,
    y: Float,
    width: Float,
    primary: Int,
    textPrimary: Int,
    textSecondary: Int,
    surface: Int
): Float {
    val height = 45f
    val fill = AndroidPaint(AndroidPaint.ANTI_ALIAS_FLAG).apply {
        color = surface
    }
    canvas.drawRoundRect(x, y, x + width, y + height, 12f, 12f, fill)
    val labelPaint = AndroidPaint(AndroidPaint.ANTI_ALIAS_FLAG).apply {
        color = primary
        textSize = 11.5f
        typeface = AndroidTypeface.create(AndroidTypeface.DEFAULT, AndroidTypeface.BOLD)
    }
    val textPaint = AndroidPaint(AndroidPaint.ANTI_ALIAS_FLAG).apply {
        color = textPrimary
        textSize = 11.5f
        typeface = AndroidTypeface.create(AndroidTypeface.DEFAULT, AndroidTypeface.BOLD)
    }
    canvas.drawText(label, x + 16f, y + 19f, labelPaint)
    canvas.drawText(
        "ESF ${rx.sph.ifBlank { "0.00" }} | CIL ${rx.cyl.ifBlank { "0.00" }} | EJE ${rx.eje.ifBlank { "0°" }} | ADD ${rx.add.ifBlank { "+0.00" }} | AV ${rx.av.ifBlank { "20/20" }}",
        x + 16f,
        y + 36f,
        textPaint
    )
    return y + height
}

/**
 * Height is max(38, 18 + 15 × lines). One line gives 38 because 33 is below the floor, and three
 * lines give 63. The first baseline sits 23 points below the top. It draws with bodyPaint as the
 * caller left it and relies on drawLabelValue having reset it to LEFT.
 */
private fun drawSoftBlock(
    canvas: AndroidCanvas,
    text: String,
    x: Float,
    y: Float,
    width: Float,
    fillPaint: AndroidPaint,
    bodyPaint: AndroidPaint
): Float {
    val padding = 14f
    val lines = wrapText(text, bodyPaint, width - padding * 2)
    val height = maxOf(38f, 18f + lines.size * 15f)
    canvas.drawRoundRect(x, y, x + width, y + height, 12f, 12f, fillPaint)
    var lineY = y + 23f
    lines.forEach { line ->
        canvas.drawText(line, x + padding, lineY, bodyPaint)
        lineY += 15f
    }
    return y + height
}

/**
 * Draws the label left-aligned at x and the value right-aligned so it ends at x + width, with a
 * blank value shown as "--". It changes both shared paints and leaves bodyPaint LEFT and NORMAL,
 * which later blocks depend on.
 */
private fun drawLabelValue(
    canvas: AndroidCanvas,
    label: String,
    value: String,
    x: Float,
    y: Float,
    width: Float,
    labelPaint: AndroidPaint,
    bodyPaint: AndroidPaint
) {
    labelPaint.textAlign = AndroidPaint.Align.LEFT
    bodyPaint.textAlign = AndroidPaint.Align.RIGHT
    bodyPaint.typeface = AndroidTypeface.create(AndroidTypeface.DEFAULT, AndroidTypeface.BOLD)
    canvas.drawText(label, x, y, labelPaint)
    canvas.drawText(value.ifBlank { "--" }, x + width, y, bodyPaint)
    bodyPaint.typeface = AndroidTypeface.create(AndroidTypeface.DEFAULT, AndroidTypeface.NORMAL)
    bodyPaint.textAlign = AndroidPaint.Align.LEFT
}

/**
 * Returns y + lines × lineHeight. Empty text still advances one line, because wrapText returns one
 * empty line.
 */
private fun drawWrappedText(
    canvas: AndroidCanvas,
    text: String,
    x: Float,
    y: Float,
    maxWidth: Float,
    paint: AndroidPaint,
    lineHeight: Float
): Float {
    var currentY = y
    wrapText(text, paint, maxWidth).forEach { line ->
        canvas.drawText(line, x, currentY, paint)
        currentY += lineHeight
    }
    return currentY
}

/**
 * Greedy word wrap that adds words while the measured line fits maxWidth. A single word wider than
 * maxWidth goes on its own line and is not broken.
 */
private fun wrapText(
    text: String,
    paint: AndroidPaint,
    maxWidth: Float
): List<String> {
    // Newlines become spaces, and empty pieces from repeated spaces are dropped. Tabs are not
    // split on, so they stay inside words.
    val words = text.replace("\n", " ").split(" ").filter { it.isNotBlank() }
    val lines = mutableListOf<String>()
    var current = ""
    words.forEach { word ->
        val candidate = if (current.isBlank()) word else "$current $word"
        val width = paint.measureText(candidate)
        if (width <= maxWidth) {
            current = candidate
        } else {
            // If the very first word is too wide, current is still blank, so no empty line is
            // added before that word.
            if (current.isNotBlank()) lines += current
            current = word
        }
    }
    if (current.isNotBlank()) lines += current
    // Blank or whitespace-only text yields one empty line, so callers always draw at least one
    // line.
    return lines.ifEmpty { listOf("") }
}

/**
 * Accepts either a data URI or raw Base64. Blank input, malformed Base64 (decode throws) or bytes
 * that BitmapFactory cannot read (it returns null) all give null, and the image is then skipped.
 */
private fun decodeBase64Image(value: String): AndroidBitmap? {
    if (value.isBlank()) return null
    return try {
        // Data URIs carry the Base64 payload after the first comma
        val payload = if (value.startsWith("data:image")) value.substringAfter(",") else value
        val bytes = Base64.decode(payload, Base64.DEFAULT)
        AndroidBitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } catch (_: Exception) {
        null
    }
}

internal fun sanitizeFileName(value: String): String {
    // NFD splits accented letters into a base letter plus combining marks. Those marks are removed
    // and every other character outside [A-Za-z0-9_-] becomes "_". For example, "José 1.2" gives
    // "Jose_1_2". Only empty input falls back to "certificado".
    val normalized = Normalizer.normalize(value, Normalizer.Form.NFD)
    return normalized
        .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
        .replace(Regex("[^A-Za-z0-9_\\-]"), "_")
        .ifBlank { "certificado" }
}

/**
 * Follows the baseContext chain of ContextWrappers until it finds an Activity. It returns null
 * when it reaches a base that is not a wrapper, as happens when starting from the application
 * context.
 */
internal fun Context.findActivity(): Activity? {
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
