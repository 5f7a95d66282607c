/*
 * Sends the notification mode at index i of modes for community c and reports the result the same
 * way saveSettings does.
 */
package ru.torrotia.app

import androidx.appcompat.app.AppCompatActivity
import ru.torrotia.app.net.Api
import ru.torrotia.app.net.CommunityDto
import ru.torrotia.app.net.NotifyRequest
import ru.torrotia.app.net.apiError

/** Ставит режим уведомлений сообщества (modes[i].first) и при успехе вызывает onDone. */
suspend fun setNotifyMode(
    onDone: () -> Unit, activity: AppCompatActivity, c: CommunityDto,
    modes: List<Pair<String, String>>, i: Int,
) {
    // An out-of-range i throws inside runCatching, so it ends with the fixed message.
    val r = runCatching { Api.service.setNotifyMode(c.id, NotifyRequest(modes[i].first)) }.getOrNull()
    if (r?.isSuccessful == true) onDone()
    else toast(activity, r?.let { apiError(it) } ?: "Не удалось изменить уведомления")
}
