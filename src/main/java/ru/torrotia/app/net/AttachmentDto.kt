/*
 * Describes one attachment for Gson; every parameter has a default, which gives a no-arg
 * constructor, and the JSON key duration_ms fills durationMs.
 */
package ru.torrotia.app.net

import com.google.gson.annotations.SerializedName

data class AttachmentDto(
    val id: Long = 0,
    val url: String = "",
    val thumb: String = "",
    val name: String = "",
    val mime: String = "",
    val size: Long = 0,
    val kind: String = "",
    val width: Int = 0,
    val height: Int = 0,
    @SerializedName("duration_ms") val durationMs: Long = 0,
)
