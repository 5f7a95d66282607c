/*
 * Requests a conversation with the given user and passes the conversation id and user id to the
 * callback. If the request throws or returns no body, it toasts instead.
 */
package ru.torrotia.app

import androidx.appcompat.app.AppCompatActivity

import ru.torrotia.app.net.Api
import ru.torrotia.app.net.CreateConvRequest
import ru.torrotia.app.net.UserDto

internal class CreateConversationAction(
    private val onPicked: (Long, Long) -> Unit,
    private val user: UserDto,
    private val activity: AppCompatActivity
) {
    suspend fun run() {
        val r = runCatching { Api.service.createConversation(CreateConvRequest(user.id)) }.getOrNull()
        r?.body()?.let { c -> onPicked(c.conversationId, user.id) }
            ?: toast(activity, "Не удалось открыть беседу")
    }
}
