/*
 * Keeps a foreground service that holds the shared Socket.io connection open while a user is
 * signed in and turns socket events into notifications. startIfNeeded starts the service only when
 * Session has a non-zero user id and `running` is false. onCreate then sets the flag, goes
 * foreground with a minimum-priority ongoing notification, attaches four listeners and connects.
 * onDestroy detaches the same listener instances and clears the flag. New messages update
 * MessageHub and SyncWorker before a notification is chosen; call events go to CallLauncher's
 * listener or to Notifications.
 */
package ru.torrotia.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import io.socket.emitter.Emitter
import org.json.JSONObject
import ru.torrotia.app.net.MessageDto
import ru.torrotia.app.net.Session
import ru.torrotia.app.net.SocketBus

/**
 * Фоновое соединение: foreground-сервис держит Socket.io подключённым, пока пользователь вошёл,
 * и превращает события в уведомления (сообщения, входящие и пропущенные звонки).
 */
class ConnectionService : Service() {

    companion object {
        private const val CHANNEL_SERVICE = "torrotia_service"
        private const val NOTIFICATION_ID = 5_000_000

        @Volatile
        var running = false
            private set

        /** Запускает сервис, если пользователь вошёл и сервис ещё не работает. */
        fun startIfNeeded(context: Context) {
            // A zero meId means nobody is signed in, so the stored session is loaded once; a load
            // failure is swallowed, meId stays zero and the next line returns.
            if (Session.meId == 0L) runCatching { Session.load(context) }
            if (Session.meId == 0L || running) return
            // A foreground start obliges the service to call startForeground promptly, which
            // onCreate does before anything else.
            ContextCompat.startForegroundService(context, Intent(context, ConnectionService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ConnectionService::class.java))
        }
    }

    private val gson = Gson()

    /**
     * Only a JSONObject in the first argument that Gson can map to MessageDto is handled; anything
     * else is dropped silently.
     */
    private val onMessage = Emitter.Listener { args ->
        val json = args.getOrNull(0) as? JSONObject ?: return@Listener
        val m = runCatching { gson.fromJson(json.toString(), MessageDto::class.java) }.getOrNull() ?: return@Listener
        if (m.conversationId != 0L) MessageHub.onConversation(m.conversationId)
        // The live channel has shown this message (on screen or below), so the periodic sync will
        // not show it again.
        SyncWorker.remember(this, m.id)
        // Own messages and anything that arrives while the app is on screen need no notification.
        if (m.senderId == Session.meId || App.foreground) return@Listener
        val text = m.body.ifBlank { "Вложение" }
        // A section message notifies unless that section is open in ChatActivity: a message for
        // section 7 while section 7 is open is skipped, one for section 3 is shown. Otherwise a
        // direct message notifies unless its conversation is the active one, and a message with
        // neither id ends here with no notification.
        if (m.sectionId != 0L && m.sectionId != ChatActivity.openSectionId) {
            Notifications.showSectionMessage(
                this, m.sectionId, m.communityId, SectionTitles.of(this, m.sectionId),
                m.sender, text, mentionsMe(m.body),
            )
        } else if (m.conversationId != 0L && m.conversationId != MessageHub.activeConvId) {
            Notifications.showDirectMessage(this, m.conversationId, m.sender, text)
        }
    }

    private val onMissed = Emitter.Listener { args ->
        val d = args.getOrNull(0) as? JSONObject ?: return@Listener
        // A missing from_user gives an empty name, and a missing call_id becomes 0 through
        // optLong.
        val from = d.optJSONObject("from_user")?.optString("nickname").orEmpty()
        Notifications.showMissedCall(this, d.optLong("call_id"), from)
    }

    private val onCancelled = Emitter.Listener { args ->
        val d = args.getOrNull(0) as? JSONObject ?: return@Listener
        Notifications.cancelIncomingCall(this, d.optLong("call_id"))
    }

    /**
     * Built in onCreate from applicationContext and kept so onDestroy can pass the very same
     * instance to off.
     */
    private lateinit var onIncoming: Emitter.Listener

    override fun onCreate() {
        super.onCreate()
        running = true
        // Going foreground comes first to meet the start obligation; API 29+ declares the dataSync
        // type, older versions pass 0.
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, notification(),
            if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0,
        )
        onIncoming = CallLauncher.listener(applicationContext)
        // Listeners are attached before connecting so no event after the connection is missed, and
        // connect is skipped when the socket is already up.
        val socket = SocketBus.ensure()
        socket.on("message:new", onMessage)
        socket.on("call:incoming", onIncoming)
        socket.on("call:missed", onMissed)
        socket.on("call:cancelled", onCancelled)
        if (!socket.connected()) socket.connect()
    }

    /**
     * START_STICKY has the system recreate a killed service, and onCreate then registers the
     * listeners again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        running = false
        // off needs the same listener objects; if they stayed attached to the shared socket, a
        // later onCreate would add a second set and every event would notify twice.
        SocketBus.getSocket()?.apply {
            off("message:new", onMessage)
            off("call:incoming", onIncoming)
            off("call:missed", onMissed)
            off("call:cancelled", onCancelled)
        }
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun notification() = run {
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel whose id already exists does not duplicate it, so this call is
            // repeated on every start.
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL_SERVICE, "Фоновое соединение", NotificationManager.IMPORTANCE_MIN),
            )
        }
        // FLAG_IMMUTABLE keeps the tap intent fixed; tapping the notification opens MainActivity.
        val open = PendingIntent.getActivity(
            this, NOTIFICATION_ID, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        NotificationCompat.Builder(this, CHANNEL_SERVICE)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Чатмастер на связи")
            .setContentText("Сообщения и звонки приходят и при закрытом приложении")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setContentIntent(open)
            .build()
    }
}
