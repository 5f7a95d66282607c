package ru.torrotia.app

import ru.torrotia.app.net.Api

// Pull a fresh copy of a message from the server and replace it in the list.
internal suspend fun ChatActivity.refreshMessage(id: Long) {
    // Any network error or missing body or message leaves the list unchanged.
    val m = runCatching { Api.service.message(id) }.getOrNull()?.body()?.message ?: return
    adapter.update(m)
}
