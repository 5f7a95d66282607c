/*
 * Returns a callback that shows each stage and percent for the named file, on the UI thread.
 */
package ru.torrotia.app

fun ChatActivity.uploadProgress(name: String): (Uploads.Progress) -> Unit = { p ->
    runOnUiThread {
        setUpload(
            "${p.stage} «${name}» · ${p.percent}%", p.percent,
        )
    }
}
