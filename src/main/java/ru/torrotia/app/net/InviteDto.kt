/*
 * Describes one invite; SerializedName maps the snake_case keys max_uses, is_valid and expires_at
 * onto these fields.
 */
package ru.torrotia.app.net

import com.google.gson.annotations.SerializedName

data class InviteDto(
    val code: String = "",
    val url: String = "",
    val uses: Int = 0,
    @SerializedName("max_uses") val maxUses: Int = 0,
    @SerializedName("is_valid") val isValid: Boolean = true,
    @SerializedName("expires_at") val expiresAt: String? = null
)
