package ru.torrotia.app.net

/** Тело запроса кода входа (и его повторной отправки). */
data class CodeRequest(val email: String)
