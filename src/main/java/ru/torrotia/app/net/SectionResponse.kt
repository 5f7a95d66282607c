/*
 * Wraps an ok flag with an optional section, which stays null when not present.
 */
package ru.torrotia.app.net

data class SectionResponse(val ok: Boolean = false, val section: SectionDto? = null)
