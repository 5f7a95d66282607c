/*
 * Result of a code step with ok and exists flags, an optional next step, a suggested nickname and
 * avatar, the user and an error message, all nullable except the two flags.
 */
package ru.torrotia.app.net

import com.google.gson.annotations.SerializedName

data class CodeResponse(
    val ok: Boolean = false,
    val exists: Boolean = false,
    val next: String? = null,
    @SerializedName("suggest_nickname") val suggestNickname: String? = null,
    @SerializedName("suggest_avatar") val suggestAvatar: SuggestAvatarDto? = null,
    val user: UserDto? = null,
    val error: String? = null,
)
