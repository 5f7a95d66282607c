/*
 * One section's fields, where SerializedName maps the snake_case JSON keys and every field has a
 * default.
 */
package ru.torrotia.app.net

import com.google.gson.annotations.SerializedName

data class SectionDto(
    val id: Long = 0,
    @SerializedName("community_id") val communityId: Long = 0,
    val title: String = "",
    val icon: String = "\uD83D\uDCAC",
    val description: String = "",
    val position: Int = 0,
    val kind: String = "chat",
    @SerializedName("post_policy") val postPolicy: String = "all",
    @SerializedName("is_default") val isDefault: Boolean = false,
    var unread: Int = 0,
    @SerializedName("last_message") var lastMessage: MessageDto? = null
)
