/*
 * Runs SyncWorker directly and checks what it posts: syncRun builds the worker's parameters by
 * hand and waits for its future. Each test sets up chats through peers on the test server,
 * triggers runs and reads the posted notifications. The first test uses a server of its own so its
 * ids start fresh. The second starts the live socket connection first, to show that messages
 * already notified or seen on screen count as delivered.
 */
package ru.torrotia.app

import android.app.NotificationManager
import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.startup.InitializationProvider
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkManagerInitializer
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import ru.torrotia.app.net.Api
import ru.torrotia.app.net.CreateCommunityRequest
import ru.torrotia.app.net.CreateConvRequest
import ru.torrotia.app.net.SendMessageRequest
import ru.torrotia.app.net.SocketBus

/**
 * SyncWorker posts what the app missed, once. WorkManager (started by androidx.startup from the
 * manifest) keeps its work in SQLite, which Robolectric has natively on x86 only: the worker is made and
 * started here as WorkManager does it.
 */
class SyncTest : AppTest() {

    private fun syncRun(): ListenableWorker.Result {
        // The parameters are a random work id, no input data or tags, and attempt and generation
        // 0. The progress and foreground updaters throw, so the test fails if SyncWorker tries to
        // use either.
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            Executors.newSingleThreadExecutor(), WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()),
            WorkerFactory.getDefaultWorkerFactory(), { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") })
        val run = WorkerFactory.getDefaultWorkerFactory().createWorkerWithDefaultFallback(app, SyncWorker::class.java.name, params)!!.startWork()
        waitFor("a sync run") { run.isDone }
        // The future is already done, so get only returns the Result, or rethrows the worker's
        // failure.
        return run.get()
    }

    @Test
    fun aRunAfterMissedMessagesPostsThemOnceAndTheMissedCall() {
        // The test never starts WorkManager, so it checks the manifest entry that starts it on a
        // device: InitializationProvider must list WorkManagerInitializer with the value
        // androidx.startup.
        val startup = app.packageManager.getProviderInfo(ComponentName(app, InitializationProvider::class.java), PackageManager.GET_META_DATA)
        assertEquals("androidx.startup", startup.metaData.getString(WorkManagerInitializer::class.java.name))
        // A server of its own makes ids start fresh, which the equal section and call ids below
        // rely on.
        val fresh = StubServer.start()
        System.setProperty("torrotia.base_url", fresh.url)
        Api.init(app)
        val me = signIn("Анна", on = fresh)
        val bob = peer("Борис", on = fresh)
        val club = bob.call { createCommunity(CreateCommunityRequest("Клуб")) }.body()!!.community!!
        api { joinCommunity(club.id) }
        val section = club.sections.single().id
        val conv = bob.call { createConversation(CreateConvRequest(me.id)) }.body()!!.conversationId
        val old = bob.call { sendToSection(section, SendMessageRequest("Старое")) }.body()!!.message!!.id
        // The first run has nothing to compare with: it stores the newest message id as its mark
        // and posts nothing, even for the message sent before it.
        assertEquals(ListenableWorker.Result.success(), syncRun())
        assertEquals(old, app.getSharedPreferences("torrotia_sync", 0).getLong("last_message_id", 0))
        assertEquals(0, notes.size())

        // Three things are missed after the mark: a section message sent over HTTP, a direct
        // message sent over the socket, and a call offered and then hung up without an answer.
        bob.call { sendToSection(section, SendMessageRequest("Новости")) }
        bob.request("message:send", JSONObject().put("conversation_id", conv).put("body", "Ты где?"))
        val call = bob.request("call:offer", JSONObject().put("to_user_id", me.id).put("call_type", "audio")
            .put("sdp", JSONObject().put("type", "offer").put("sdp", "v=0"))).getLong("call_id")
        bob.request("call:hangup", JSONObject().put("call_id", call))
        // Equal ids still get separate notifications. A section uses its own id, a conversation
        // its id plus 3_000_000, and a missed call its id plus 4_000_000, so ids of 1 give
        // notifications 1 and 4000001.
        assertEquals(section, call) // a fresh server: the call's notifications must leave the section's alone
        syncRun()
        assertEquals("Борис: Новости", notes.getNotification(section.toInt()).text)
        assertEquals("💬 Клуб · Общий", notes.getNotification(section.toInt()).title)
        assertEquals("Ты где?", notes.getNotification((conv + 3_000_000).toInt()).text)
        assertEquals("Пропущенный звонок", notes.getNotification(call.toInt() + 4_000_000).title)

        // Clearing what is shown and running again proves each item is posted only once.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        syncRun()
        assertTrue(notes.allNotifications.isEmpty())
    }

    @Test
    fun messagesSeenLiveAreNotPostedAgainByTheNextRun() {
        val me = signIn("Анна")
        val bob = peer("Борис")
        val conv = bob.call { createConversation(CreateConvRequest(me.id)) }.body()!!.conversationId
        ConnectionService.startIfNeeded(app)
        runService()
        waitFor("the background connection") { SocketBus.getSocket()?.connected() == true }
        bob.request("message:send", JSONObject().put("conversation_id", conv).put("body", "Привет"))
        waitFor("its notification") { notes.getNotification((conv + 3_000_000).toInt()) != null }

        // The second message is seen only on the open home screen. Both messages must count as
        // delivered, so the next run posts nothing.
        val home = opened(MainActivity::class.java)
        bob.request("message:send", JSONObject().put("conversation_id", conv).put("body", "Видела?"))
        waitFor("the message on the home screen") { texts(home.get()).contains("Видела?") }
        home.pause().stop()
        app.getSystemService(NotificationManager::class.java).cancelAll()

        syncRun()
        assertTrue(notes.allNotifications.isEmpty())
    }
}
