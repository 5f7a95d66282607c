/*
 * Invite-creation reply; invite stays null when the reply carries none.
 */
package ru.torrotia.app.net

data class InviteCreateResponse(
    val ok: Boolean = false,
    val invite: InviteDto? = null
)
