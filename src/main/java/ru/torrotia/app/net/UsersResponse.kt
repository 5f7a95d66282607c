/*
 * Gson-mapped wrapper for a users array; a missing key yields an empty list.
 */
package ru.torrotia.app.net

data class UsersResponse(val users: List<UserDto> = emptyList())
