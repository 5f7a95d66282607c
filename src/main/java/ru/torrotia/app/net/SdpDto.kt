/*
 * Pairs a type string with an sdp string, both empty by default.
 */
package ru.torrotia.app.net

data class SdpDto(val type: String = "", val sdp: String = "")
