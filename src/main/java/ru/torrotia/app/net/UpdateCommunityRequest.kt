package ru.torrotia.app.net

import com.google.gson.annotations.SerializedName

/**
 * Частичное обновление сообщества — все поля nullable. JSON-сериализация `Gson`
 * по умолчанию пропускает `null`, так что в теле запроса остаются только
 * заданные поля.
 */
data class UpdateCommunityRequest(
    val title: String? = null,
    val description: String? = null,
    val icon: String? = null,
    @SerializedName("is_public") val isPublic: Boolean? = null,
    @SerializedName("join_policy") val joinPolicy: String? = null,
    @SerializedName("invite_policy") val invitePolicy: String? = null
)
