package ru.torrotia.app.net

/** Тело запроса нового опроса. */
data class PollCreateRequest(
    val question: String,
    val options: List<String>,
    val multi: Boolean = false,
)
