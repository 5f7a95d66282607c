/*
 * Describes a call offer: id, type defaulting to "audio", calling user and optional SDP, with
 * snake_case JSON keys mapped by SerializedName.
 */
package ru.torrotia.app.net

import com.google.gson.annotations.SerializedName

data class CallOfferResponse(
    @SerializedName("call_id") val callId: Long = 0,
    @SerializedName("call_type") val callType: String = "audio",
    @SerializedName("from_user") val fromUser: UserDto? = null,
    val sdp: SdpDto? = null,
)
