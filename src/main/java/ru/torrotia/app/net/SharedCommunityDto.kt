/*
 * Data holder for a shared community; icon defaults to "💬", role to "member".
 */
package ru.torrotia.app.net

data class SharedCommunityDto(
    val id: Long = 0,
    val title: String = "",
    val icon: String = "💬",
    val role: String = "member"
)
