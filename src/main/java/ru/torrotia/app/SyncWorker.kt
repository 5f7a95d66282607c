package ru.torrotia.app

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import ru.torrotia.app.net.Api
import ru.torrotia.app.net.Session
import java.util.concurrent.TimeUnit

/** Упомянут ли текущий пользователь: @ник, @all или @все. */
internal fun mentionsMe(body: String): Boolean =
    body.contains("@${Session.meNick}", ignoreCase = true) ||
        body.contains("@all", ignoreCase = true) || body.contains("@все", ignoreCase = true)

/**
 * Страховочная фоновая синхронизация — каждые ~15 минут (минимум WorkManager).
 * Это НЕ замена ConnectionService (которая держит живой «почти-мгновенный» канал),
 * а страховка на случай, когда фоновое соединение не работает.
 */
class SyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    /**
     * Returns success whenever a retry would not help (no session, 401, empty body) and retry only
     * on a failed call or other HTTP errors, so WorkManager backs off just for transient failures.
     */
    override suspend fun doWork(): Result {
        // Если сессия в памяти не подгружена — тихо подгрузить.
        if (Session.meId == 0L) {
            runCatching { Session.load(applicationContext) }
        }
        // Session.load may have failed silently, so the id is checked again. Ending as success
        // keeps the periodic schedule without backoff.
        if (Session.meId == 0L) return Result.success() // не авторизован — нечего синкать

        val sp = applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val lastId = sp.getLong(KEY_LAST_ID, 0L)

        // 1) входящие сообщения с прошлого синка
        val sync = runCatching { Api.service.sync(lastId) }.getOrNull()
        // A null result means the call threw, e.g. no network.
        if (sync == null) return Result.retry()
        if (!sync.isSuccessful) {
            // токен протух/отозван — ничего не делать, пусть откроют приложение
            return if (sync.code() == 401) Result.success() else Result.retry()
        }
        val body = sync.body() ?: return Result.success()

        // первый синк (ещё не знаем последний id): только запомнить макс id, без уведомлений
        if (lastId == 0L) {
            // The first run only stores the server's latest id, so the backlog of old messages
            // never raises notifications.
            sp.edit().putLong(KEY_LAST_ID, body.lastMessageId).apply()
            return Result.success()
        }

        // 2) показать уведомления о новых входящих (только если приложение не на экране).
        //    Определяем упоминание @ника, @all или @все.
        if (!App.foreground) {
            for (m in body.messages) {
                if (m.senderId == Session.meId) continue
                val mentioned = mentionsMe(m.body)
                // Section messages take priority over direct ones. A message with neither id gets
                // no notification.
                if (m.sectionId != 0L) {
                    // Blank parts are dropped: icon "", community "Team", section "news" gives
                    // "Team · news"; all blank gives "torrotia".
                    val group = listOf("${m.communityIcon} ${m.communityTitle}".trim(), m.sectionTitle)
                        .filter { it.isNotBlank() }.joinToString(" · ").ifBlank { "torrotia" }
                    Notifications.showSectionMessage(
                        applicationContext,
                        sectionId = m.sectionId, communityId = m.communityId,
                        title = group,
                        sender = m.sender,
                        body = m.body.ifBlank { "Вложение" },
                        mention = mentioned,
                    )
                } else if (m.conversationId != 0L) {
                    Notifications.showDirectMessage(
                        applicationContext,
                        conversationId = m.conversationId,
                        sender = m.sender,
                        body = m.body.ifBlank { "Вложение" },
                    )
                }
            }
            for (c in body.missedCalls) {
                Notifications.showMissedCall(applicationContext, callId = c.id, caller = "")
            }
        }

        // 3) сдвинуть курсор на максимум увиденного
        val maxSeen = (body.messages.maxOfOrNull { it.id } ?: lastId)
            .coerceAtLeast(lastId).coerceAtLeast(body.lastMessageId)
        // This is saved after the notifications, so a run killed before this point shows the same
        // messages again next time.
        sp.edit().putLong(KEY_LAST_ID, maxSeen).apply()

        // 4) поднять фоновое соединение, если нужно
        runCatching { ConnectionService.startIfNeeded(applicationContext) }

        return Result.success()
    }

    companion object {
        private const val WORK_NAME = "torrotia-sync"
        private const val PREFS = "torrotia_sync"
        private const val KEY_LAST_ID = "last_message_id"

        /** Периодическая работа раз в 15 минут при наличии сети (KEEP — не дублировать). */
        fun schedule(ctx: Context) {
            // 15 minutes is the smallest interval WorkManager allows for periodic work.
            val req = PeriodicWorkRequest.Builder(SyncWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .build()
            // KEEP leaves an already scheduled job untouched, so repeated calls do not reset its
            // timing.
            runCatching {
                WorkManager.getInstance(ctx)
                    .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, req)
            }
        }

        fun cancel(ctx: Context) {
            runCatching { WorkManager.getInstance(ctx).cancelUniqueWork(WORK_NAME) }
        }

        /** Сдвинуть курсор вперёд, если messageId больше сохранённого. */
        fun remember(ctx: Context, messageId: Long) {
            // Non-positive ids are ignored. The cursor is only ever raised.
            if (messageId <= 0) return
            val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            if (messageId > sp.getLong(KEY_LAST_ID, 0L)) sp.edit().putLong(KEY_LAST_ID, messageId).apply()
        }
    }
}
