/*
 * One connection event with its IP, platform and optional created_at text.
 */
package ru.torrotia.app.net

import com.google.gson.annotations.SerializedName

data class ConnectionEventDto(
    val event: String = "",
    val ip: String = "",
    val platform: String = "",
    @SerializedName("created_at") val createdAt: String? = null,
)
