/*
 * Request body for a profile update; the two avatar fields are sent under snake_case JSON keys.
 */
package ru.torrotia.app.net

import com.google.gson.annotations.SerializedName

data class ProfileRequest(
    val nickname: String? = null,
    val bio: String = "",
    val phone: String? = null,
    @SerializedName("avatar_emoji") val avatarEmoji: String? = null,
    @SerializedName("avatar_color") val avatarColor: String? = null
)
