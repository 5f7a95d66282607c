/*
 * One named emoji category with its emoji strings; both fields default to empty.
 */
package ru.torrotia.app.net

data class EmojiCategoryDto(
    val name: String = "",
    val emoji: List<String> = emptyList(),
)
