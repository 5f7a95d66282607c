/*
 * Gson-mapped reply to starting an upload, giving its id, chunk size and chunk count.
 */
package ru.torrotia.app.net

import com.google.gson.annotations.SerializedName

data class UploadBeginResponse(
    @SerializedName("upload_id") val uploadId: String = "",
    @SerializedName("chunk_size") val chunkSize: Int = 0,
    val chunks: Int = 0,
)
