/*
 * Response pairing an ok flag with an optional event, which is null by default.
 */
package ru.torrotia.app.net

data class EventResponse(val ok: Boolean = false, val event: EventDto? = null)
