package ru.torrotia.app

import java.io.File

// Fetch a voice note to a local file.
internal suspend fun ChatActivity.fetchVoice(url: String): File? = downloadVoice(url)
