/*
 * Compose building blocks for module screens. They cover two header rows with a round back button;
 * cards for loading, errors, empty lists and offline status; metric boxes; single-line text and
 * search fields; and a sideways-scrolling row of filter chips. workspaceModuleItems is what a
 * module's LazyColumn calls: it picks the loading card, the error card with its retry button, or
 * the module's own items. The loading, error, empty and offline cards all wrap their content in
 * the private WorkspaceCard, so they share corner radius, padding and a flat look. Two fixed
 * accent colours sit beside the theme's.
 */
package com.dratetec

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The look the workspace modules (finanzas, inventario, citas) share, drawn from OpticaThemeRuntime.

private val WorkspaceRed = Color(0xFFFF5A52)
private val WorkspaceBlue = Color(0xFF007AFF)

/**
 * A getter rather than a stored value, so each read returns the theme's current greenSoft.
 */
val WorkspaceHeroGreenSoft: Color get() = OpticaThemeRuntime.greenSoft

/**
 * Shared by both headers: a 44dp circle on the theme's card colour with a light shadow, whose
 * press goes to onBack through DashAction.
 */
@Composable
private fun WorkspaceBackButton(onBack: () -> Unit) {
    Surface(Modifier.size(44.dp), shape = CircleShape, color = OpticaThemeRuntime.card, shadowElevation = 2.dp) {
        DashAction(Icons.Default.KeyboardArrowLeft, "Volver", OnBackInvoker(onBack))
    }
}

/**
 * Back button, icon circle, title block and action pill share one row. The title column takes the
 * width left over, so a long title wraps instead of pushing the pill off the row.
 */
@Composable
fun WorkspaceHeroHeader(
    title: String,
    subtitle: String,
    icon: ImageVector,
    iconBackground: Color,
    onBack: () -> Unit,
    actionText: String,
    onAction: () -> Unit
) {
    Row(modifier = Modifier.fillMaxWidth().padding(top = 18.dp), verticalAlignment = Alignment.CenterVertically) {
        WorkspaceBackButton(onBack)
        Spacer(Modifier.width(12.dp))
        // The icon has no content description, so accessibility services skip it.
        Surface(Modifier.size(44.dp), shape = CircleShape, color = iconBackground) {
            Box(contentAlignment = Alignment.Center) { Icon(icon, null, tint = OpticaThemeRuntime.text) }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = OpticaThemeRuntime.text, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = OpticaThemeRuntime.muted, fontSize = 14.sp)
        }
        // clickable sits on the Surface's modifier, so the whole pill reacts to taps, padding
        // included.
        Surface(shape = RoundedCornerShape(50.dp), color = WorkspaceBlue, modifier = Modifier.clickable(onClick = onAction)) {
            Text(
                actionText,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                color = Color.White,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Like WorkspaceHeroHeader without the icon circle, with a larger title and a badge that only
 * shows text and takes no taps.
 */
@Composable
fun ModuleHeader(title: String, subtitle: String, badge: String, onBack: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(top = 18.dp), verticalAlignment = Alignment.CenterVertically) {
        WorkspaceBackButton(onBack)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = OpticaThemeRuntime.text, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = OpticaThemeRuntime.muted, fontSize = 14.sp)
        }
        Surface(shape = RoundedCornerShape(50.dp), color = OpticaThemeRuntime.card) {
            Text(badge, modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp), color = OpticaThemeRuntime.text, fontWeight = FontWeight.Bold)
        }
    }
}

/** Loading first, then the error with its retry, else the module's own items. */
fun LazyListScope.workspaceModuleItems(
    isLoading: Boolean,
    error: String?,
    onRetry: () -> Unit,
    content: LazyListScope.() -> Unit
) {
    // Order matters: while isLoading is true only the loading card shows, even if error is set.
    // content runs only when neither applies, so in the other two cases the module adds none of
    // its items. E.g. isLoading false and error "Sin red" give a single error card.
    when {
        isLoading -> item { WorkspaceLoadingCard() }
        error != null -> item { ErrorModuleBox(error, onRetry) }
        else -> content()
    }
}

@Composable
fun WorkspaceLoadingCard() {
    WorkspaceCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(12.dp))
            Text("Cargando...", color = OpticaThemeRuntime.sub)
        }
    }
}

@Composable
fun ErrorModuleBox(error: String, onRetry: () -> Unit) {
    WorkspaceCard {
        // The message uses the fixed WorkspaceRed on the theme's redSoft background; the
        // Reintentar button calls onRetry and nothing else.
        AlertBoxLite(text = error, color = WorkspaceRed, bg = OpticaThemeRuntime.redSoft)
        Spacer(Modifier.height(12.dp))
        Button(
            onClick = onRetry,
            shape = RoundedCornerShape(18.dp),
            colors = ButtonDefaults.buttonColors(containerColor = WorkspaceBlue, contentColor = Color.White)
        ) { Text("Reintentar") }
    }
}

@Composable
private fun WorkspaceCard(content: @Composable () -> Unit) {
    // Zero elevation and the theme's card colour give every wrapped card the same flat look;
    // content is stacked in a Column padded by 18dp.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = OpticaThemeRuntime.card),
        elevation = CardDefaults.cardElevation(0.dp)
    ) {
        Column(Modifier.padding(18.dp)) { content() }
    }
}

@Composable
fun WorkspaceSectionTitle(title: String) {
    Text(title, color = OpticaThemeRuntime.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
}

@Composable
fun SectionTitleLite(title: String, subtitle: String) {
    Column {
        WorkspaceSectionTitle(title)
        Text(subtitle, color = OpticaThemeRuntime.sub, fontSize = 13.sp)
    }
}

@Composable
fun WorkspaceEmptyCard(title: String, subtitle: String) {
    WorkspaceCard {
        Text(title, color = OpticaThemeRuntime.text, fontWeight = FontWeight.Bold)
        Text(subtitle, color = OpticaThemeRuntime.sub, fontSize = 13.sp)
    }
}

@Composable
fun OfflinePendingCard(isOfflineMode: Boolean, syncPending: Boolean, syncMessage: String) {
    WorkspaceCard {
        // Each line appears on its own condition; with both flags false and a blank message, the
        // card is still drawn, empty but padded.
        if (isOfflineMode) Text("Modo sin conexión", color = OpticaThemeRuntime.text, fontWeight = FontWeight.Bold)
        if (syncPending) Text("Hay cambios pendientes de sincronizar", color = OpticaThemeRuntime.text, fontWeight = FontWeight.SemiBold)
        if (syncMessage.isNotBlank()) Text(syncMessage, color = OpticaThemeRuntime.sub, fontSize = 13.sp)
    }
}

@Composable
fun MetricBoxLite(
    title: String,
    value: String,
    caption: String,
    valueColor: Color,
    accent: Color,
    modifier: Modifier = Modifier
) {
    // The box has no size of its own beyond its content, so the caller's modifier sets the width,
    // e.g. a weight inside a Row; accent is the background.
    Surface(modifier = modifier, shape = RoundedCornerShape(20.dp), color = accent) {
        Column(Modifier.padding(14.dp)) {
            Text(title, color = OpticaThemeRuntime.sub, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Text(value, color = valueColor, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(caption, color = OpticaThemeRuntime.muted, fontSize = 11.sp)
        }
    }
}

@Composable
fun AppFieldLite(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None
) {
    // fillMaxWidth is chained after the caller's modifier. keyboardType and capitalization only
    // choose the keyboard offered; they do not limit what onValueChange receives.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        singleLine = true,
        shape = RoundedCornerShape(16.dp),
        keyboardOptions = KeyboardOptions(capitalization = capitalization, keyboardType = keyboardType)
    )
}

@Composable
fun AlertBoxLite(text: String, color: Color, bg: Color) {
    // Full width, with the text in color over bg.
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = bg) {
        Text(text, modifier = Modifier.padding(12.dp), color = color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun SearchFieldLite(value: String, onValueChange: (String) -> Unit, placeholder: String) {
    // Unlike AppFieldLite, it has no label and takes no modifier; the search icon has no content
    // description.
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
    // A chip is selected when its text equals selected, so a value not in the list highlights
    // none, and a repeated name highlights each copy. Taps only report the name through onSelect,
    // so the caller must pass the new value back as selected. The row scrolls sideways when the
    // chips are wider than the screen.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        categorias.forEach { categoria ->
            FilterChip(selected = categoria == selected, onClick = { onSelect(categoria) }, label = { Text(categoria) })
        }
    }
}
