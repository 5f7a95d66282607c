/*
 * Wraps contact-match results, defaulting to an empty list when absent.
 */
package ru.torrotia.app.net

data class ContactsMatchResponse(val matches: List<ContactMatchDto> = emptyList())
