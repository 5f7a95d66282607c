/*
 * Wraps the list of emoji categories, which defaults to an empty list.
 */
package ru.torrotia.app.net

data class EmojiResponse(val categories: List<EmojiCategoryDto> = emptyList())
