/*
 * Groups four text fields of a crash report, each defaulting to empty.
 */
package ru.torrotia.app.net

data class CrashReport(
    val text: String = "",
    val version: String = "",
    val model: String = "",
    val stacktrace: String = "",
)
