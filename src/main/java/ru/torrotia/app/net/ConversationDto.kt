/*
 * Describes one conversation with its peer, last message and unread count; annotated fields map
 * snake_case JSON keys.
 */
package ru.torrotia.app.net

import com.google.gson.annotations.SerializedName

data class ConversationDto(
    val id: Long = 0,
    val peer: UserDto? = null,
    @SerializedName("peer_last_read") val peerLastRead: Long = 0,
    @SerializedName("last_message") val lastMessage: MessageDto? = null,
    val unread: Int = 0,
    @SerializedName("updated_at") val updatedAt: String? = null,
)
