/*
 * Device details body; device_id is required, platform defaults to android, and app_version and
 * model default to empty.
 */
package ru.torrotia.app.net

import com.google.gson.annotations.SerializedName

data class DeviceRequest(
    @SerializedName("device_id") val deviceId: String,
    val platform: String = "android",
    @SerializedName("app_version") val appVersion: String = "",
    val model: String = "",
)
