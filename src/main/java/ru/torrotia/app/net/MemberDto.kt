/*
 * One member; defaults are role member, status active, offline and not muted.
 */
package ru.torrotia.app.net

data class MemberDto(
    val id: Long = 0,
    val nickname: String = "",
    val avatar: AvatarDto? = null,
    val online: Boolean = false,
    val role: String = "member",
    val status: String = "active",
    val muted: Boolean = false
)
