package ru.torrotia.app

import java.io.File
import okhttp3.Request
import ru.torrotia.app.net.Api
import ru.torrotia.app.net.AttachmentDto

suspend fun ChatActivity.downloadAttachment(att: AttachmentDto, url: String): File {
    val dir = File(cacheDir, "dl").apply { mkdirs() }
    // Keep only the last path segment so the name cannot leave the download directory
    val baseName = att.name.substringAfterLast('/').substringAfterLast('\\')
    // Blank, "." or ".." names fall back to "file". A repeated name overwrites the earlier
    // download.
    val file = File(dir, if (baseName.isBlank() || baseName == "." || baseName == "..") "file" else baseName)
    val req = Request.Builder().url(url).build()
    Api.okHttpClient.newCall(req).execute().use { resp ->
        // An error reply (no session, no such file) is not the file.
        if (!resp.isSuccessful) error("HTTP ${resp.code}")
        val body = resp.body ?: return file
        body.byteStream().use { input ->
            file.outputStream().use { out -> input.copyTo(out) }
        }
    }
    return file
}
