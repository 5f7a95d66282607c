/*
 * Wraps a member list, which defaults to empty when not supplied.
 */
package ru.torrotia.app.net

data class MembersResponse(
    val members: List<MemberDto> = emptyList()
)
