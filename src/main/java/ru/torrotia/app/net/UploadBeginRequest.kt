package ru.torrotia.app.net

/** Тело запроса начала загрузки файла. */
data class UploadBeginRequest(
    val name: String,
    val size: Long,
    val mime: String
)
