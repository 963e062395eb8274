/*
 * Builds a lazy-list item holding one row of two buttons that change shared state and do no work
 * of their own. Each button gets weight 1f, so after the 10dp gap they split the row width
 * equally. The visibility flag is the same kind of state that ClearGastoFormAction sets to false,
 * and the counter is the same kind that ErrorItem increments.
 */
package com.dratetec

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Two side-by-side buttons: toggle the expense form and reload the data.
internal fun GastoAndReloadRow(
    showGastoForm: MutableState<Boolean>,
    reloadKey: MutableIntState
): @Composable LazyItemScope.() -> Unit = {
    Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
        // Flips the flag, so a second press hides the form again: false becomes true, then false.
        Button(
                        onClick = { showGastoForm.value = !showGastoForm.value }, shape = RoundedCornerShape(18.dp), modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(
                        containerColor = finRedSoft,
                        contentColor = FinRed
                    )) { Text("Nuevo gasto") }
        // Only the change of value matters, for example 3 to 4. The number itself carries no
        // meaning, and code keyed on it can react to any increment.
        Button(
                        onClick = { reloadKey.intValue = reloadKey.intValue + 1 }, shape = RoundedCornerShape(18.dp), modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(
                        containerColor = finBlueSoft,
                        contentColor = FinBlue
                    )) { Text("Recargar") }
    }
}
