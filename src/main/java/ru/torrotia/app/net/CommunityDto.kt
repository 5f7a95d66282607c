/*
 * Describes one community as read from JSON, with snake_case keys mapped through SerializedName
 * and a default for every field. Two computed flags turn myRole into permissions.
 */
package ru.torrotia.app.net

import com.google.gson.annotations.SerializedName

data class CommunityDto(
    val id: Long = 0,
    val slug: String = "",
    val title: String = "",
    val description: String = "",
    val icon: String = "💬",
    val color: String = "indigo",
    @SerializedName("is_public") val isPublic: Boolean = false,
    @SerializedName("join_policy") val joinPolicy: String = "open",
    @SerializedName("invite_policy") val invitePolicy: String = "any",
    @SerializedName("members_count") val membersCount: Int = 0,
    @SerializedName("my_role") val myRole: String = "member",
    @SerializedName("notify_mode") val notifyMode: String = "all",
    val status: String = "active",
    val unread: Int = 0,
    val sections: List<SectionDto> = emptyList(),
    val invite: InviteDto? = null,
) {
    /**
     * True only when myRole is exactly owner or admin; any other string, including one in other
     * letter case, gives false.
     */
    val canManage: Boolean get() = myRole == "owner" || myRole == "admin"
    /**
     * Widens canManage by one role, so owners and admins pass too.
     */
    val canModerate: Boolean get() = canManage || myRole == "moderator"
}
