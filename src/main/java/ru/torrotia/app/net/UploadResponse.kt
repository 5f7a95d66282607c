/*
 * Gson-mapped metadata describing an uploaded file.
 */
package ru.torrotia.app.net

import com.google.gson.annotations.SerializedName

/**
 * durationMs alone is a var, so callers can set it after parsing.
 */
data class UploadResponse(
    val path: String = "",
    val thumb: String = "",
    val name: String = "",
    val mime: String = "",
    val size: Long = 0L,
    val kind: String = "",
    val width: Int = 0,
    val height: Int = 0,
    @SerializedName("duration_ms") var durationMs: Long = 0L,
)
