/*
 * Carries an optional community with an ok flag, status and message.
 */
package ru.torrotia.app.net

data class CommunityResponse(
    val community: CommunityDto? = null,
    val ok: Boolean = false,
    val status: String? = null,
    val message: String? = null,
)
