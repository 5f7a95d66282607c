/*
 * Wraps the community list with icon and color choices as string lists.
 */
package ru.torrotia.app.net

data class CommunitiesResponse(
    val communities: List<CommunityDto> = emptyList(),
    val icons: List<String> = emptyList(),
    val colors: List<String> = emptyList(),
)
