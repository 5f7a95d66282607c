/*
 * Body holding one answer string that must be given, as it has no default.
 */
package ru.torrotia.app.net

data class RsvpRequest(val answer: String)
