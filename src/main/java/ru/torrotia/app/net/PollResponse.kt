package ru.torrotia.app.net

/** Ответ на голосование: опрос с новыми счётчиками. */
data class PollResponse(val ok: Boolean = false, val poll: PollDto? = null)
