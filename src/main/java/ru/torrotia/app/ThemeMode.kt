package ru.torrotia.app

import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatDelegate
import java.util.Calendar

/**
 * Управление тёмной/светлой темой.
 * Режим "auto" переключает день/ночь по местному времени (ночной режим с 20:00 до 07:00),
 * "light" и "dark" — фиксированные.
 */
object ThemeMode {
    const val AUTO = "auto"
    const val LIGHT = "light"
    const val DARK = "dark"

    private fun prefs(): SharedPreferences =
        App.instance.getSharedPreferences("torrotia_prefs", Context.MODE_PRIVATE)

    /**
     * A missing or unknown stored value is treated as auto.
     */
    fun get(): String = prefs().getString("theme", AUTO) ?: AUTO

    fun set(mode: String) {
        prefs().edit().putString("theme", mode).apply()
        apply()
    }

    /** Ночь с 20:00 до 07:00 по локальному времени. */
    private fun nightByTime(): Boolean {
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // Boundaries: 19:59 is day, 20:00 is night, 06:59 is night, 07:00 is day.
        return h >= 20 || h < 7
    }

    /** Применить текущий режим к глобальным настройкам. */
    fun apply() {
        // In auto mode the time is checked only when apply() runs, so the theme does not flip by
        // itself at 20:00.
        val night = when (get()) {
            LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
            DARK -> AppCompatDelegate.MODE_NIGHT_YES
            else -> if (nightByTime()) AppCompatDelegate.MODE_NIGHT_YES
                    else AppCompatDelegate.MODE_NIGHT_NO
        }
        AppCompatDelegate.setDefaultNightMode(night)
    }
}
