/*
 * Holds the offered avatar strings and color strings, both empty lists by default.
 */
package ru.torrotia.app.net

data class AvatarsResponse(
    val avatars: List<String> = emptyList(),
    val colors: List<String> = emptyList(),
)
