/*
 * Wraps one user, left null when the reply carries none.
 */
package ru.torrotia.app.net

data class MeResponse(
    val user: UserDto? = null
)
