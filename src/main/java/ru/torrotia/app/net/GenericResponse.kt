/*
 * Plain server reply shape; ok is false unless the reply sets it.
 */
package ru.torrotia.app.net

data class GenericResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val next: String? = null,
    val status: String? = null
)
