/*
 * Carries a list of messages with the pinned ones, read markers and the caller's posting rights.
 * If those keys are absent, posting stays allowed and the role stays member.
 */
package ru.torrotia.app.net

import com.google.gson.annotations.SerializedName

data class MessagesResponse(
    val messages: List<MessageDto> = emptyList(),
    val pinned: List<MessageDto> = emptyList(),
    @SerializedName("last_read_message_id") val lastReadMessageId: Long = 0,
    @SerializedName("can_post") val canPost: Boolean = true,
    @SerializedName("post_denied_reason") val postDeniedReason: String = "",
    @SerializedName("my_role") val myRole: String = "member",
    @SerializedName("peer_last_read") val peerLastRead: Long = 0
)
