/*
 * Pairs a call_id with its status string, defaulting to zero and empty.
 */
package ru.torrotia.app.net

import com.google.gson.annotations.SerializedName

data class CallStatusResponse(
    @SerializedName("call_id") val callId: Long = 0,
    val status: String = "",
)
