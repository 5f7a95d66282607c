package ru.torrotia.app.net

/** Режим уведомлений сообщества: all, mentions или off. */
data class NotifyRequest(val mode: String)
