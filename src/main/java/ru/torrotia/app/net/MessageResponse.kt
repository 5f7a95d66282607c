/*
 * Wraps a single-message reply: an ok flag plus an optional message.
 */
package ru.torrotia.app.net

data class MessageResponse(
    val ok: Boolean = false,
    val message: MessageDto? = null
)
