/*
 * Wraps a list of invites, which defaults to empty when not supplied.
 */
package ru.torrotia.app.net

data class InvitesResponse(
    val invites: List<InviteDto> = emptyList()
)
