/*
 * Body for confirming an emailed code; email and code are required, while nickname, avatar emoji,
 * avatar color and phone default to null.
 */
package ru.torrotia.app.net

import com.google.gson.annotations.SerializedName

data class CodeConfirmRequest(
    val email: String,
    val code: String,
    val nickname: String? = null,
    @SerializedName("avatar_emoji") val avatarEmoji: String? = null,
    @SerializedName("avatar_color") val avatarColor: String? = null,
    val phone: String? = null,
)
