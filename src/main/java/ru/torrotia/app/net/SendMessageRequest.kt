package ru.torrotia.app.net

import com.google.gson.annotations.SerializedName

/**
 * Тело запроса send-message.
 * [replyToId] сериализуется ключом `reply_to_id`.
 */
data class SendMessageRequest(
    val body: String = "",
    val attachments: List<UploadResponse> = emptyList(),
    @SerializedName("reply_to_id") val replyToId: Long? = null
)
