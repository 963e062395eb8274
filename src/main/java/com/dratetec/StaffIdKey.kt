package com.dratetec

import java.util.UUID

// Staff without an id get a random key so the list still has a key for them
internal val StaffIdKey: (StaffUsuario) -> Any = { item -> item.id.ifBlank { UUID.randomUUID().toString() } }
