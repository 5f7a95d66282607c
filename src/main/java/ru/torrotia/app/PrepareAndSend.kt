package ru.torrotia.app

import android.net.Uri
import java.io.File
import ru.torrotia.app.video.Compress

// Prepares every picked item — offering compression where Uploads suggests it (after asking the
// user) — and then sends them one by one (each its own message; the caption rides the first).
// Items that can't or shouldn't be compressed while too big are skipped with a toast.
internal suspend fun ChatActivity.prepareAndSend(uris: List<Uri>, caption: String) {
    // (contentUri for direct send, outFile for a compressed result, display name)
    val jobs = mutableListOf<Triple<Uri?, File?, String>>()
    for (uri in uris) {
        val (name) = Uploads.meta(this, uri)
        val offer = Uploads.compressionOffer(this, uri)
        if (offer == null) {                       // no compression offered — send as-is
            jobs += Triple(uri, null, name)
            continue
        }
        if (offer.hopeless) {                      // can't get under the limit — say so, skip
            toast("«$name» больше ${Compress.humanSize(offer.limitBytes)} и не сожмётся")
            continue
        }
        val level = askCompression(offer)
        // Declining compression only sends the original when it fits the limit.
        if (level == null) {
            if (offer.tooBig) toast("«$name» слишком большой — отправка отменена")
            else jobs += Triple(uri, null, name)   // not chosen → send original
            continue
        }
        showUpload(true); setUpload("Сжатие видео · 0%", 0)
        val out = Uploads.compress(this, uri, offer, level, compressionProgress())
        if (out == null && offer.tooBig) {
            toast("Не удалось сжать «$name» — файл слишком большой для отправки")
            continue
        }
        // A compressed file replaces the uri; if compression failed on a file that fits, the
        // original is sent.
        jobs += Triple(if (out != null) null else uri, out, name)
    }

    var captionLeft = caption
    for ((uri, out, name) in jobs) {
        showUpload(true); setUpload("Отправка «$name»", 0)
        // Compressed output has no uri, so it is sent as video/mp4.
        val mime = uri?.let { Uploads.meta(this, it).second } ?: "video/mp4"
        val att = Uploads.send(this, uri, out, name, mime, onProgress = uploadProgress(name))
        // A failed send keeps the caption, so it goes with the next item that succeeds.
        if (att == null) toast("Не удалось отправить «$name»")
        else { emit(captionLeft, listOf(att)); captionLeft = "" }
        // The compressed file is deleted whether or not sending succeeded.
        out?.delete()
    }
    showUpload(false)
}
