/*
 * Wraps a list of phone numbers as a contact-match request body.
 */
package ru.torrotia.app.net

data class ContactsMatchRequest(val phones: List<String>)
