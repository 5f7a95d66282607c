/*
 * Wraps a list of communities, which defaults to an empty list.
 */
package ru.torrotia.app.net

data class CatalogResponse(
    val communities: List<CommunityDto> = emptyList(),
)
