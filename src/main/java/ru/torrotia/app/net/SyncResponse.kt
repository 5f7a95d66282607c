/*
 * Sync reply with new messages, last_message_id and missed_calls, defaulting to empty lists and 0.
 */
package ru.torrotia.app.net

import com.google.gson.annotations.SerializedName

data class SyncResponse(
    val messages: List<MessageDto> = emptyList(),
    @SerializedName("last_message_id") val lastMessageId: Long = 0,
    @SerializedName("missed_calls") val missedCalls: List<MissedCallDto> = emptyList()
)
