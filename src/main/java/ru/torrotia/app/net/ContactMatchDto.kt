/*
 * Pairs one phone number with a user, which may be null.
 */
package ru.torrotia.app.net

data class ContactMatchDto(
    val phone: String = "",
    val user: UserDto? = null,
)
