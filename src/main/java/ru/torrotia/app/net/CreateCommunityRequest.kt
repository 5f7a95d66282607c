/*
 * Builds a community-creation body where only title is required and the other fields fall back to
 * defaults.
 */
package ru.torrotia.app.net

import com.google.gson.annotations.SerializedName

data class CreateCommunityRequest(
    val title: String,
    val description: String = "",
    val icon: String = "💬",
    @SerializedName("is_public") val isPublic: Boolean = false,
    @SerializedName("join_policy") val joinPolicy: String = "open",
)
