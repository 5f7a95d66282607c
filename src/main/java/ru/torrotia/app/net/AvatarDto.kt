/*
 * Avatar value holding kind, url, emoji and color, defaulting to "none" and "indigo".
 */
package ru.torrotia.app.net

data class AvatarDto(
    val kind: String = "none",
    val url: String = "",
    val emoji: String = "",
    val color: String = "indigo",
)
