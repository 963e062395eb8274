package com.dratetec

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class EmptyOrdersItem(private val showOrdenForm: MutableState<Boolean>) : LazyItemScope.() -> Unit {
    @Composable
    override fun LazyItemScope.invoke() {
        // This sets the same flag that the order form's dismiss clears.
        EmptyOrdersCard(onCrear = { showOrdenForm.value = true })
    }
}
