/*
 * Body for creating a section; only title is required, and icon and kind have defaults.
 */
package ru.torrotia.app.net

data class CreateSectionRequest(
    val title: String,
    val icon: String = "💬",
    val kind: String = "chat",
)
