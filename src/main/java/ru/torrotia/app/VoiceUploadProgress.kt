package ru.torrotia.app

// Voice-note upload progress lands on the upload bar.
internal class VoiceUploadProgress(private val activity: ChatActivity) : (Uploads.Progress) -> Unit {
    override fun invoke(p: Uploads.Progress) {
        // Posted to the UI thread, so progress may be reported from any thread.
        activity.runOnUiThread { activity.setUpload("Голосовое · ${p.percent}%", p.percent) }
    }
}
