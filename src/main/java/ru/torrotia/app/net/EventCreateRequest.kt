/*
 * Body for creating an event; title and starts_at are required, and place and description default
 * to empty.
 */
package ru.torrotia.app.net

import com.google.gson.annotations.SerializedName

data class EventCreateRequest(
    val title: String,
    @SerializedName("starts_at") val startsAt: String,
    val place: String = "",
    val description: String = "",
)
