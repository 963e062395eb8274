package com.dratetec

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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

/**
 * The record's certificate tab: one tab per exam, the certificate's own fields and switches, its
 * preview, and the actions that store it in the branch's movements, print it and share its PDF. The
 * letterhead comes from the branch's settings (the flat keys "Configuración" saves).
 */
@Composable
fun CertificadoVisualPanel(
    paciente: Paciente,
    fichas: List<FichaOptometrica>,
    selectedIndex: Int,
    onSelectedIndexChange: (Int) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val token = remember {
        context.getSharedPreferences("DrateTecSession", Context.MODE_PRIVATE).getString("pb_token", "").orEmpty()
    }
    val fechaEmision = remember { certificadoVisualFechaInicial() }
    val edad = remember { certificadoVisualEdadInicial() }
    val antecedentes = remember { certificadoVisualAntecedentesInicial() }
    val incluirMotivo = remember { certificadoVisualMotivoInicial() }
    val incluirSalud = remember { certificadoVisualSaludInicial() }
    val incluirMotilidad = remember { certificadoVisualMotilidadInicial() }
    val empresaConfig = remember { mutableStateOf(CertificadoEmpresaConfig()) }
    val certMessage = remember { mutableStateOf("") }
    val isGenerating = remember { mutableStateOf(false) }
    LaunchedEffect(token) { empresaConfig.value = cargarConfiguracionCertificado(context, token) }
    val ficha = fichas.getOrNull(selectedIndex) ?: fichas.firstOrNull()

    Card(
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = OpticaThemeRuntime.card),
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Certificado visual", fontWeight = FontWeight.Bold, fontSize = 18.sp, color = OpticaThemeRuntime.text)
            if (ficha == null) {
                Text("Este paciente no tiene fichas para emitir un certificado.", color = OpticaThemeRuntime.sub)
            } else {
                ScrollableTabRow(selectedTabIndex = fichas.indexOf(ficha), edgePadding = 0.dp, containerColor = OpticaThemeRuntime.card) {
                    fichas.forEachIndexed { index, f ->
                        Tab(selected = f == ficha, onClick = CertificadoTabSelectAction(onSelectedIndexChange, index),
                            text = { Text("Ficha ${f.fecha}") })
                    }
                }
                Text(empresaConfig.value.nombreEmpresa, fontWeight = FontWeight.Bold, color = OpticaThemeRuntime.text)
                Text(buildEmpresaInfo(empresaConfig.value), color = OpticaThemeRuntime.sub, fontSize = 12.sp)
                OutlinedTextField(fechaEmision.value, FechaEmisionChangeHandler(fechaEmision),
                    label = { Text("Fecha de emisión") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(edad.value, EdadChangeHandler(edad),
                    label = { Text("Edad") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(antecedentes.value, AntecedentesChangeHandler(antecedentes),
                    label = { Text("Antecedentes generales") }, modifier = Modifier.fillMaxWidth())
                CertificadoSwitch("Incluir motivo de consulta", incluirMotivo, IncluirMotivoChangeHandler(incluirMotivo))
                CertificadoSwitch("Incluir salud ocular", incluirSalud, IncluirSaludChangeHandler(incluirSalud))
                CertificadoSwitch("Incluir motilidad", incluirMotilidad, IncluirMotilidadChangeHandler(incluirMotilidad))
                Text("Vista previa", fontWeight = FontWeight.Bold, color = ExpBlue)
                with(CertificadoPreviewCardContent(paciente, edad.value, antecedentes.value, fechaEmision.value, ficha)) { invoke() }
                Button(
                    onClick = CertificadoVisualGenerar(scope, paciente, ficha, context, token, isGenerating, fechaEmision,
                        edad, antecedentes, incluirMotivo, incluirSalud, incluirMotilidad, empresaConfig, certMessage),
                    enabled = !isGenerating.value,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = ExpBlue, contentColor = Color.White)
                ) { with(CertificadoVisualPanelGenerateButtonContent(isGenerating)) { invoke() } }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = CertificadoPrintAction(context, paciente, ficha, empresaConfig, fechaEmision, edad,
                        antecedentes, incluirMotivo, incluirSalud, incluirMotilidad, certMessage)) { Text("Imprimir") }
                    OutlinedButton(onClick = CertificadoShareAction(context, paciente, ficha, empresaConfig, fechaEmision, edad,
                        antecedentes, incluirMotivo, incluirSalud, incluirMotilidad, certMessage)) { Text("Compartir PDF") }
                }
                if (certMessage.value.isNotBlank()) Text(certMessage.value, fontWeight = FontWeight.SemiBold, color = OpticaThemeRuntime.text)
            }
        }
    }
}

@Composable
private fun CertificadoSwitch(label: String, state: MutableState<Boolean>, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        Text(label, color = OpticaThemeRuntime.text, modifier = Modifier.weight(1f))
        Switch(checked = state.value, onCheckedChange = onChange)
    }
}

/** One row of the certificate's preview: the label, then its value. */
@Composable
fun CertificateLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text("$label:", fontWeight = FontWeight.SemiBold, color = OpticaThemeRuntime.sub, modifier = Modifier.weight(0.45f))
        Text(value, color = OpticaThemeRuntime.text, modifier = Modifier.weight(0.55f))
    }
}
