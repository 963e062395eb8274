package com.dratetec

/**
 * Lazy list keys must be unique; blank ids use the fallback below.
 */
object SucursalItemKey : (Sucursal) -> Any {
    override fun invoke(item: Sucursal): Any {
        // Branches without an id get a composite key from license key and branch name
        return item.id.ifBlank { "${item.licenseKey}_${item.sucursalId}" }
    }
}
