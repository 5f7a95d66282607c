/*
 * Shows a dialog listing every compression level with its estimated output size, and suspends
 * until the user picks one. Returns that level, or null if the dialog is cancelled or the
 * uncompressed row is picked.
 */
package ru.torrotia.app

import android.app.AlertDialog
import kotlinx.coroutines.suspendCancellableCoroutine
import ru.torrotia.app.video.Compress
import kotlin.coroutines.resume

suspend fun ChatActivity.askCompression(offer: Uploads.Offer): Compress.Level? =
    suspendCancellableCoroutine { cont ->
        val levels = Compress.LEVELS
        // Medium is the fallback here only to decide which row gets the check mark.
        val default = offer.level ?: Compress.levelByKey("medium")
        val items = levels.map { lvl ->
            val plan = Compress.makePlan(offer.info, lvl.key)
            val est = Compress.estimateBytes(plan, offer.info.duration)
            val mark = if (lvl.key == default.key) " ✓" else ""
            "${lvl.title} · ${lvl.hint} · около ${Compress.humanSize(est)}$mark"
        }.toMutableList()
        // This row is left out when the source is over the limit. Otherwise it sits at index
        // levels.size, so getOrNull below turns a tap on it into null.
        if (!offer.tooBig) {
            items.add("Отправить без сжатия · ${Compress.humanSize(offer.sourceSize)}")
        }
        val title = if (offer.tooBig)
            "Видео ${Compress.humanSize(offer.sourceSize)} — больше потолка ${Compress.humanSize(offer.limitBytes)}"
        else
            "Видео ${Compress.humanSize(offer.sourceSize)} — сжать перед отправкой?"
        AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(items.toTypedArray()) { _, which ->
                if (cont.isActive) cont.resume(levels.getOrNull(which))
            }
            .setOnCancelListener { if (cont.isActive) cont.resume(null) }
            .show()
    }
