package com.dratetec

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Small pieces the module screens share (header, section title, error box, search field, chips).

@Composable
fun ModuleHeader(title: String, subtitle: String, badge: String, onBack: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Surface(shape = CircleShape, color = OpticaThemeRuntime.field, modifier = Modifier.size(46.dp)) {
            IconButton(onClick = onBack) {
                Icon(Icons.Default.ArrowBack, contentDescription = "Volver", tint = OpticaThemeRuntime.text)
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = OpticaThemeRuntime.text, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
            Text(subtitle, color = OpticaThemeRuntime.sub, fontSize = 13.sp)
        }
        Surface(shape = RoundedCornerShape(14.dp), color = OpticaThemeRuntime.blueSoft) {
            Text(badge, modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp), color = Color(0xFF1877F2), fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun SectionTitleLite(title: String, subtitle: String) {
    Column(Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 4.dp)) {
        Text(title, color = OpticaThemeRuntime.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, color = OpticaThemeRuntime.sub, fontSize = 12.sp)
    }
}

@Composable
fun ErrorModuleBox(error: String, onRetry: () -> Unit) {
    Surface(shape = RoundedCornerShape(18.dp), color = OpticaThemeRuntime.redSoft, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Column(Modifier.padding(16.dp)) {
            Text(error, color = Color(0xFFEF4444), fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            Button(onClick = onRetry, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEF4444))) { Text("Reintentar") }
        }
    }
}

@Composable
fun SearchFieldLite(value: String, onValueChange: (String) -> Unit, placeholder: String) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        placeholder = { Text(placeholder) },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        singleLine = true,
        shape = RoundedCornerShape(18.dp)
    )
}

@Composable
fun CategoryRow(categorias: List<String>, selected: String, onSelect: (String) -> Unit) {
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        categorias.forEach { categoria ->
            FilterChip(selected = categoria == selected, onClick = { onSelect(categoria) }, label = { Text(categoria) })
        }
    }
}
