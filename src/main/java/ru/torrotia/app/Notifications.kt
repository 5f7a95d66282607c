/*
 * Builds and posts the app's local notifications for section messages, direct messages, incoming
 * and missed calls and app updates, and cancels them again by the same ids. Each show method
 * builds an Intent for the screen to open, wraps it in a PendingIntent, builds a
 * NotificationCompat and passes it to the private notify helper, which creates the channels before
 * posting. Each kind of notification gets its own id range: the raw id for sections, plus
 * 3_000_000 for direct messages, plus 4_000_000 for missed calls and plus 6_000_000 for incoming
 * calls. The clear and cancel methods must use the same offsets as the matching show methods. The
 * only shared state is the set of call ids that already have a missed-call notification.
 */
package ru.torrotia.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import java.util.Collections
import java.util.HashSet

/** Канал для обычных сообщений в разделах/чатах. */
const val CHANNEL_MESSAGES = "torrotia_messages"

/** Канал для упоминаний через @ник или @all. */
const val CHANNEL_MENTIONS = "torrotia_mentions"

/** Канал для входящих звонков. */
const val CHANNEL_CALLS = "torrotia_calls_v2"

/** Локальные уведомления о сообщениях, звонках и обновлении приложения. */
object Notifications {

    /** Создаёт каналы уведомлений (Android O и новее). */
    fun ensureChannels(context: Context) {
        // Channels exist only from Android O. On older versions nothing is created, and the
        // priority set on each builder applies instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // If there is no notification manager, no channel is created and the method returns
        // quietly.
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return
        mgr.createNotificationChannel(
            NotificationChannel(CHANNEL_MESSAGES, "Сообщения", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Сообщения в разделах и личных беседах"
            },
        )
        mgr.createNotificationChannel(
            NotificationChannel(CHANNEL_MENTIONS, "Упоминания", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Когда вас упомянули через @ник или @all"
                // Вибрация: два коротких импульса.
                enableVibration(true)
                // The pattern alternates off and on times in milliseconds: start at once, buzz
                // 200, pause 120, buzz 200.
                vibrationPattern = longArrayOf(0, 200, 120, 200)
            },
        )
        // Звонки — с bypassDnd, видимостью на локскрине и звуком рингтона.
        val callsChannel = NotificationChannel(CHANNEL_CALLS, "Звонки", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Входящие звонки"
            setBypassDnd(true)
            enableVibration(true)
            // The pattern starts at once, buzzes 800 ms, pauses 800 ms and buzzes 800 ms again.
            vibrationPattern = longArrayOf(0, 800, 800, 800)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            // Звук рингтона, а если его нет — звук уведомления.
            val ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            // If neither a ringtone nor a notification sound is set on the device, setSound is
            // skipped and the channel keeps its default sound.
            ringtoneUri?.let {
                setSound(it, AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build())
            }
        }
        // Once a channel exists, Android keeps its sound and vibration. Changing these settings
        // here only takes effect under a new channel id.
        mgr.createNotificationChannel(callsChannel)
    }

    // Звонки, о пропуске которых уведомление уже показано.
    private val shownMissed: MutableSet<Long> = Collections.synchronizedSet(HashSet())

    // ── Публичное показывание ───────────────────────────────────────

    fun showSectionMessage(ctx: Context, sectionId: Long, communityId: Long,
                           title: String, sender: String, body: String, mention: Boolean) {
        val intent = Intent(ctx, ChatActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("section_id", sectionId)
            putExtra("community_id", communityId)
            putExtra("title", title)
        }
        // The request code is the section id, so each section gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT swaps in the latest extras for a section that is already shown.
        val pi = PendingIntent.getActivity(ctx, sectionId.toInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Mentions go to the separate channel that has the double vibration.
        val channel = if (mention) CHANNEL_MENTIONS else CHANNEL_MESSAGES
        val notif = NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(if (mention) "Вас упомянули · $title" else title)
            .setContentText("$sender: $body")
            .setStyle(NotificationCompat.BigTextStyle().bigText("$sender: $body"))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pi)
            .build()
        // The notification id is the section id, so a new message in the same section replaces the
        // previous one, and clearSection cancels it.
        notify(ctx, sectionId.toInt(), notif)
    }

    fun showDirectMessage(ctx: Context, conversationId: Long, sender: String, body: String) {
        val intent = Intent(ctx, ChatActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("conversation_id", conversationId)
            putExtra("title", sender)
        }
        // У DM нет section_id, чтобы id не пересёкся с канальными — прибавим
        // большое смещение.
        val id = (conversationId + DM_OFFSET).toInt()
        // The offset id serves as both the request code and the notification id, so one
        // notification per conversation is kept and replaced.
        val pi = PendingIntent.getActivity(ctx, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notif = NotificationCompat.Builder(ctx, CHANNEL_MESSAGES)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(sender)
            .setContentText(body)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pi)
            .build()
        notify(ctx, id, notif)
    }

    /** Сбросить уведомление по конкретному разделу. */
    fun clearSection(ctx: Context, sectionId: Long) {
        // A zero id is treated as "no section" and nothing is cancelled.
        if (sectionId == 0L) return
        cancel(ctx, sectionId.toInt())
    }

    fun clearConversation(ctx: Context, conversationId: Long) {
        if (conversationId == 0L) return
        // Uses the same offset as showDirectMessage, so conversation 42 cancels notification
        // 3_000_042.
        cancel(ctx, (conversationId + DM_OFFSET).toInt())
    }

    // ── Звонки ──────────────────────────────────────────────────────

    private const val DM_OFFSET = 3_000_000L

    /**
     * Shared by the open and accept actions of the call notification. Their intents differ only in
     * the auto_accept extra.
     */
    private fun callIntent(context: Context, callId: Long, peerName: String, callType: String, autoAccept: Boolean): Intent =
        Intent(context, CallActivity::class.java).apply {
            // Контекст может уже быть Application/Service — FLAG_NEW_TASK
            // нужен чтобы стартовать Activity из не-activity-контекста.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // Marks CallActivity as the receiving side, launched from a notification rather than
            // from the app's own dial flow.
            putExtra("is_caller", false)
            putExtra("from_push", true)
            putExtra("call_id", callId)
            putExtra("peer_name", peerName)
            putExtra("call_type", callType)
            // When autoAccept is false, the extra is left out rather than stored as false.
            if (autoAccept) putExtra("auto_accept", true)
        }

    /** Показывает full-screen уведомление о входящем звонке с кнопками
     *  «Отклонить»/«Ответить». FullScreenIntent поднимет CallActivity
     *  поверх локскрина, если устройство спит. */
    fun showIncomingCall(ctx: Context, callId: Long, caller: String, callType: String) {
        // A zero call id gets no notification.
        if (callId == 0L) return
        val baseFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // All ids of this call come from one base. For callId 5, open is 5, accept 1_000_005 and
        // decline 2_000_005. Distinct request codes keep the three PendingIntents from overwriting
        // each other's extras. The notification id is 6_000_005 (a section's notification has the
        // section id), which cancelIncomingCall cancels.
        val base = callId.toInt()
        val openPi = PendingIntent.getActivity(ctx, base,
            callIntent(ctx, callId, caller, callType, autoAccept = false), baseFlags)
        val acceptPi = PendingIntent.getActivity(ctx, base + 1_000_000,
            callIntent(ctx, callId, caller, callType, autoAccept = true), baseFlags)
        // Declining goes to a broadcast receiver, so pressing the button does not bring up any
        // screen.
        val declineIntent = Intent(ctx, CallDeclineReceiver::class.java).putExtra("call_id", callId)
        val declinePi = PendingIntent.getBroadcast(ctx, base + 2_000_000, declineIntent, baseFlags)
        val title = "Входящий звонок"
        val text = "$caller звонит"
        val notif = NotificationCompat.Builder(ctx, CHANNEL_CALLS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .addAction(R.drawable.ic_launcher, "Отклонить", declinePi)
            .addAction(R.drawable.ic_launcher, "Ответить", acceptPi)
            .setFullScreenIntent(openPi, true)
            .setContentIntent(openPi)
            .build()
        notify(ctx, base + 6_000_000, notif)
    }

    /** Прибираем уведомление входящего звонка. */
    fun cancelIncomingCall(ctx: Context, callId: Long) {
        if (callId == 0L) return
        // Uses the same +6_000_000 offset as showIncomingCall: call 5 cancels notification
        // 6_000_005.
        cancel(ctx, callId.toInt() + 6_000_000)
        // Если звонок уже на экране — гасим его тоже.
        CallActivity.cancelIfLive(callId)
    }

    /** Показываем «Пропущенный звонок» обычным high-priority уведомлением —
     *  full-screen CallActivity после cancel'а уже не открываем. */
    fun showMissedCall(ctx: Context, callId: Long, caller: String) {
        if (callId == 0L) return
        // Если входящий ещё висит fullScreen-ом — гасим сначала.
        cancelIncomingCall(ctx, callId)
        // add returns false when the id is already in the set, so a repeated missed-call event is
        // dropped. The incoming call above is still cancelled every time. Entries are never
        // removed, so they stay for the life of the process.
        if (!shownMissed.add(callId)) return
        val intent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Call 5 gets notification and request code 4_000_005, which keeps it apart from the
        // 6_000_005 used by the incoming notification that was just cancelled.
        val id = callId.toInt() + 4_000_000
        val pi = PendingIntent.getActivity(ctx, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notif = NotificationCompat.Builder(ctx, CHANNEL_MESSAGES)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Пропущенный звонок")
            .setContentText("от ${caller.ifBlank { "Кто-то" }}")
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pi)
            .build()
        notify(ctx, id, notif)
    }

    // ── Об обновлении приложения ────────────────────────────────────

    private const val UPDATED_ID = 909_090

    /**
     * The fixed id means a later update notice replaces an earlier one instead of stacking up.
     */
    fun showUpdated(ctx: Context, version: String) {
        val intent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pi = PendingIntent.getActivity(ctx, UPDATED_ID, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notif = NotificationCompat.Builder(ctx, CHANNEL_MESSAGES)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Чатмастер обновлён")
            .setContentText("Версия $version — нажмите, чтобы открыть")
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        notify(ctx, UPDATED_ID, notif)
    }

    /**
     * Cancels by the same fixed id that showUpdated posts under.
     */
    fun clearUpdated(ctx: Context) = cancel(ctx, UPDATED_ID)

    // ── Внутрянка ───────────────────────────────────────────────────

    private fun notify(ctx: Context, id: Int, notif: Notification) {
        ensureChannels(ctx) // на всякий случай — идемпотентно
        // Any exception from the manager is swallowed and the result is dropped, so the caller
        // gets no sign of whether the notification was posted.
        runCatching {
            val mgr = ctx.getSystemService(NotificationManager::class.java)
            mgr?.notify(id, notif)
        }
    }

    private fun cancel(ctx: Context, id: Int) {
        // Cancelling works the same way: failures are ignored, and cancelling an id that is not
        // shown does nothing.
        runCatching {
            val mgr = ctx.getSystemService(NotificationManager::class.java)
            mgr?.cancel(id)
        }
    }
}
