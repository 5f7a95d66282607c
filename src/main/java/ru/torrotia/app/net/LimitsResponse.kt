package ru.torrotia.app.net

import com.google.gson.annotations.SerializedName

/** Limits come in MB from the server. */
data class LimitsResponse(
    @SerializedName("chunk_mb") val chunkMb: Int = 8,
    @SerializedName("image_mb") val imageMb: Int = 30,
    @SerializedName("video_mb") val videoMb: Int = 300,
    @SerializedName("audio_mb") val audioMb: Int = 25,
    @SerializedName("file_mb") val fileMb: Int = 300,
    @SerializedName("max_attachments") val maxAttachments: Int = 10
)
