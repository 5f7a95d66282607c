/*
 * Suggested avatar: an emoji plus a color, defaulting to "indigo".
 */
package ru.torrotia.app.net

data class SuggestAvatarDto(
    val emoji: String = "",
    val color: String = "indigo"
)
