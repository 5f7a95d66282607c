package ru.torrotia.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ru.torrotia.app.net.Session

/**
 * Поймал ACTION_MY_PACKAGE_REPLACED — приложение только что обновили (APK переставлен).
 * Поднимаем фоновое соединение и показываем заметное «успешно обновился».
 */
class UpdatedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Every other action is ignored.
        if (intent?.action != Intent.ACTION_MY_PACKAGE_REPLACED) return

        // поднять сессию (если ещё не подгружена) и фоновое соединение
        if (Session.meId == 0L) runCatching { Session.load(context) }
        // The connection and watchdog start only for a logged-in user. Load errors are swallowed.
        if (Session.meId != 0L) {
            runCatching { ConnectionService.startIfNeeded(context) }
            runCatching { Watchdog.schedule(context) }
        }

        runCatching { Updater.cleanupInstalled(context) }

        // The notification is shown even without a session. A null versionName becomes an empty
        // string.
        runCatching {
            val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
            Notifications.showUpdated(context, version)
        }
    }
}
