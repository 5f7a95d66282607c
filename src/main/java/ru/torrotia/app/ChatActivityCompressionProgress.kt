/*
 * Returns a callback that shows compression percent as upload status, on the UI thread.
 */
package ru.torrotia.app

fun ChatActivity.compressionProgress(): (Int) -> Unit = { pct ->
    runOnUiThread {
        setUpload("Сжатие видео · $pct%", pct)
    }
}
