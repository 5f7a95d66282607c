/*
 * Checks whether incoming calls can appear full-screen over the lock screen and, if not, guides
 * the user to the right settings screen. ready needs two things: permission for full-screen
 * intents, and a «Звонки» channel with high importance or above. promptOnce shows the explanation
 * dialog at most once per install, using a flag in shared preferences, and only while ready is
 * false. openSettings opens whichever screen covers the first unmet condition.
 */
package ru.torrotia.app

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AlertDialog

/**
 * Входящий звонок поверх экрана блокировки: нужны разрешение на полноэкранные уведомления
 * (Android 14+) и канал «Звонки» с высокой важностью.
 */
object LockScreenCalls {
    private const val PREFS = "torrotia_prefs"
    private const val KEY_PROMPTED = "lock_calls_prompted"

    fun ready(context: Context): Boolean {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return false
        // Below API 34 the full-screen permission is treated as granted.
        val fullScreen = Build.VERSION.SDK_INT < 34 || nm.canUseFullScreenIntent()
        val channel = if (Build.VERSION.SDK_INT >= 26) nm.getNotificationChannel(CHANNEL_CALLS) else null
        // Below API 26 there are no channels, so importance passes; on 26+ a channel that was
        // never created counts as not ready.
        val important = Build.VERSION.SDK_INT < 26 ||
            (channel != null && channel.importance >= NotificationManager.IMPORTANCE_HIGH)
        return fullScreen && important
    }

    /** Объясняет, что включить, и открывает нужный экран настроек. */
    fun prompt(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle("Звонки поверх блокировки")
            .setMessage(
                "Чтобы входящий звонок открывался на весь экран даже на заблокированном телефоне, " +
                    "разрешите полноэкранные уведомления и поставьте каналу «Звонки» важность «Срочные»."
            )
            .setPositiveButton("Открыть настройки") { _, _ -> openSettings(activity) }
            .setNegativeButton("Позже", null)
            .show()
    }

    /** Один раз за установку, и только если что-то не настроено. */
    fun promptOnce(activity: Activity) {
        if (ready(activity)) return
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_PROMPTED, false)) return
        // The flag is saved before the dialog opens, so choosing «Позже» or leaving the screen
        // still uses up the one prompt; prompt itself can still be called directly.
        prefs.edit().putBoolean(KEY_PROMPTED, true).apply()
        prompt(activity)
    }

    private fun openSettings(activity: Activity) {
        val nm = activity.getSystemService(NotificationManager::class.java)
        // On API 34+ without the permission the full-screen permission page opens; otherwise,
        // including when the manager is null, the «Звонки» channel page opens.
        val intent = if (Build.VERSION.SDK_INT >= 34 && nm?.canUseFullScreenIntent() == false) {
            Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:${activity.packageName}"))
        } else {
            Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL_CALLS)
        }
        // If that screen cannot be opened, the app's general notification settings are tried, and
        // a failure there is ignored.
        runCatching { activity.startActivity(intent) }.onFailure {
            runCatching {
                activity.startActivity(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                )
            }
        }
    }
}
