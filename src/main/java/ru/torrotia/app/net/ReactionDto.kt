/*
 * Holds one emoji with its count and a mine flag, each defaulting when absent.
 */
package ru.torrotia.app.net

data class ReactionDto(
    val emoji: String = "",
    val count: Int = 0,
    val mine: Boolean = false
)
