package ru.torrotia.app

import android.content.Context
import java.util.UUID

/** Постоянный id этой установки приложения, под ним устройство регистрируется на сервере. */
object Devices {
    @Synchronized
    fun id(context: Context): String {
        val prefs = context.getSharedPreferences("torrotia_device", Context.MODE_PRIVATE)
        prefs.getString("device_id", null)?.let { return it }
        return UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }
    }
}
