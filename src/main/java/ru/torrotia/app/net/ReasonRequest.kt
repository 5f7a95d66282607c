/*
 * Body carrying a single reason string, which is empty unless one is given.
 */
package ru.torrotia.app.net

data class ReasonRequest(val reason: String = "")
