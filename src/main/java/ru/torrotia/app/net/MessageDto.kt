/*
 * Holds one chat message as Gson maps it, with snake_case JSON keys bound to camelCase properties.
 * Since every parameter has a default, Kotlin emits a no-argument constructor, so keys absent from
 * the JSON keep these defaults.
 */
package ru.torrotia.app.net

import com.google.gson.annotations.SerializedName

data class MessageDto(
    val id: Long = 0,
    @SerializedName("section_id") val sectionId: Long = 0,
    @SerializedName("conversation_id") val conversationId: Long = 0,
    @SerializedName("community_id") val communityId: Long = 0,
    @SerializedName("sender_id") val senderId: Long = 0,
    val sender: String = "",
    @SerializedName("sender_avatar") val senderAvatar: AvatarDto? = null,
    val body: String = "",
    val kind: String = "text",
    @SerializedName("is_deleted") val isDeleted: Boolean = false,
    @SerializedName("is_edited") val isEdited: Boolean = false,
    @SerializedName("is_pinned") val isPinned: Boolean = false,
    @SerializedName("created_at") val createdAt: String? = null,
    val attachments: List<AttachmentDto>? = null,
    val reactions: List<ReactionDto>? = null,
    @SerializedName("reply_to") val replyTo: ReplyDto? = null,
    val poll: PollDto? = null,
    val event: EventDto? = null,

    @SerializedName("section_title") val sectionTitle: String = "",
    @SerializedName("section_icon") val sectionIcon: String = "",
    @SerializedName("community_title") val communityTitle: String = "",
    @SerializedName("community_icon") val communityIcon: String = "",

    // Локальный ID, не сериализуется
    @Transient val tempId: String = ""
)
