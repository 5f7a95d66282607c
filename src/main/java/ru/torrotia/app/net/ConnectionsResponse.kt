/*
 * Holds the connection events as a list, which defaults to empty.
 */
package ru.torrotia.app.net

data class ConnectionsResponse(val events: List<ConnectionEventDto> = emptyList())
