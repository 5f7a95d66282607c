/*
 * A reply with an id, sender and text, defaulting to zero and empty strings.
 */
package ru.torrotia.app.net

data class ReplyDto(
    val id: Long = 0,
    val sender: String = "",
    val text: String = ""
)
