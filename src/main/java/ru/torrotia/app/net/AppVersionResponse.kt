package ru.torrotia.app.net

/** Сведения о версии приложения. */
data class AppVersionResponse(
    val version: String = "",
    val url: String = "",
    val page: String = "",
    val size: Long = 0,
    val sha256: String = "",
)
