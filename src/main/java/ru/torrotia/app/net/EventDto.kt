/*
 * Event record read from JSON; starts_at may be null, and the other fields default to zero or
 * empty values.
 */
package ru.torrotia.app.net

import com.google.gson.annotations.SerializedName

data class EventDto(
    val id: Long = 0,
    val title: String = "",
    @SerializedName("starts_at") val startsAt: String? = null,
    val place: String = "",
    val description: String = "",
    val counts: Map<String, Int> = emptyMap(),
    @SerializedName("my_answer") val myAnswer: String = "",
)
