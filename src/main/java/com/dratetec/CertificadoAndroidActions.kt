package com.dratetec

import android.content.Context
import android.content.Intent
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.print.PrintAttributes
import android.print.PrintManager
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

internal object CertificadoAndroidActions {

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
        // PDFs go to a cache subfolder, which is created on first use.
        val dir = File(context.cacheDir, "certificados").apply { if (!exists()) mkdirs() }
        // A blank document falls back to "paciente", so certificates sharing a name overwrite the
        // same file.
        val safeName = sanitizeFileName(paciente.doc.ifBlank { "paciente" })
        val file = File(dir, "Certificado_Visual_$safeName.pdf")

        val document = PdfDocument()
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

        // The page must be finished before writeTo, and close() frees the document afterwards.
        document.finishPage(page)
        FileOutputStream(file).use { document.writeTo(it) }
        document.close()

        return file
    }

    fun compartirPdfCertificado(context: Context, pdfFile: File) {
        val uri = getFileUri(context, pdfFile)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, pdfFile.nameWithoutExtension)
            // Lets the receiving app read the FileProvider URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        val chooser = Intent.createChooser(intent, "Enviar certificado")
        // Needed when context is not an Activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }

    fun imprimirPdfCertificado(context: Context, pdfFile: File) {
        // PrintManager needs an Activity context, so this throws without one.
        val activity = context.findActivity()
            ?: throw IllegalStateException("No se encontró una Activity para abrir la ventana de impresión.")

        val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
        val jobName = pdfFile.nameWithoutExtension
        val attrs = PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build()

        printManager.print(jobName, PdfFilePrintDocumentAdapter(pdfFile), attrs)
    }

    /**
     * The authority is the package name plus ".fileprovider", and getUriForFile throws if the file
     * is outside the provider's configured paths.
     */
    private fun getFileUri(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}
