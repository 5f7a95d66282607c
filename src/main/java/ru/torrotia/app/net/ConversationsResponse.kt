/*
 * Wraps a list of conversations, defaulting to empty when the field is absent.
 */
package ru.torrotia.app.net

data class ConversationsResponse(val conversations: List<ConversationDto> = emptyList())
