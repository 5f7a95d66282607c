/*
 * Gson-mapped user profile with presence, an optional avatar, shared communities and a
 * conversation id.
 */
package ru.torrotia.app.net

import com.google.gson.annotations.SerializedName

/**
 * Only avatar and lastSeen may be null; other absent keys fall back to empty, false or zero.
 */
data class UserDto(
    val id: Long = 0,
    val nickname: String = "",
    val avatar: AvatarDto? = null,
    val phone: String = "",
    val online: Boolean = false,
    @SerializedName("last_seen") val lastSeen: String? = null,
    val email: String = "",
    val bio: String = "",
    @SerializedName("is_admin") val isAdmin: Boolean = false,
    val communities: List<SharedCommunityDto> = emptyList(),
    @SerializedName("conversation_id") val conversationId: Long = 0,
)
