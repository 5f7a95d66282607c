package ru.torrotia.app

import ru.torrotia.app.net.Api

// "clear chat": ask the server to clear the conversation (failures ignored), then leave the screen.
internal suspend fun ChatActivity.clearConversationAndFinish() {
    runCatching { Api.service.clearConversation(conversationId) }
    // The screen closes even when the clear request failed.
    finish()
}
