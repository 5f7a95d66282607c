/*
 * Body holding one role string that must be given, as it has no default.
 */
package ru.torrotia.app.net

data class RoleRequest(val role: String)
