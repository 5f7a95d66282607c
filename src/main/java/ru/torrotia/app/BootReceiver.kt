package ru.torrotia.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import ru.torrotia.app.net.Session

/** После загрузки устройства, если есть сохранённая сессия, запускает
 *  сервис соединения, watchdog и фоновую синхронизацию. Каждый запуск
 *  обёрнут в runCatching, чтобы сбой одного не мешал остальным. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        // Vendor quick-boot actions are accepted as well. Any other action is ignored.
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != "android.intent.action.QUICKBOOT_POWERON" &&
            action != "com.htc.intent.action.QUICKBOOT_POWERON"
        ) return
        // After boot the process is fresh, so the session is loaded first. A meId of 0 means there
        // is no session.
        if (Session.meId == 0L) runCatching { Session.load(context) }
        if (Session.meId == 0L) return
        runCatching { ConnectionService.startIfNeeded(context) }
        runCatching { Watchdog.schedule(context) }
        runCatching { SyncWorker.schedule(context) }
    }
}
