/*
 * Holds the conversation-creation result, with ok defaulting to false and conversationId to 0.
 */
package ru.torrotia.app.net

import com.google.gson.annotations.SerializedName

data class CreateConvResponse(
    val ok: Boolean = false,
    @SerializedName("conversation_id") val conversationId: Long = 0,
    val peer: UserDto? = null,
)
