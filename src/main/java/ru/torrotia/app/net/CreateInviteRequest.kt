/*
 * Body for creating an invite; Gson writes the fields under the keys ttl_days and max_uses.
 */
package ru.torrotia.app.net

import com.google.gson.annotations.SerializedName

data class CreateInviteRequest(
    @SerializedName("ttl_days") val ttlDays: Int? = null,
    @SerializedName("max_uses") val maxUses: Int = 0,
)
