/*
 * Gson request body that sends a duration in milliseconds under the key duration_ms.
 */
package ru.torrotia.app.net

import com.google.gson.annotations.SerializedName

data class UploadCompleteRequest(
    @SerializedName("duration_ms") val durationMs: Long = 0,
)
