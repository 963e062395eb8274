/*
 * Describes a staff member; only the access PIN and active flag have defaults.
 */
package com.dratetec

data class StaffMember(
    val id: String,
    val staffName: String,
    val email: String,
    val role: String,
    val sucursalId: String,
    val accessPin: String = "",
    val isActive: Boolean = true
)
