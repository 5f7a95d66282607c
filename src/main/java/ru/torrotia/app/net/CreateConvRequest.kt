/*
 * Holds the required user id, serialized under the JSON key user_id.
 */
package ru.torrotia.app.net

import com.google.gson.annotations.SerializedName

data class CreateConvRequest(
    @SerializedName("user_id") val userId: Long,
)
