package ru.torrotia.app

import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.torrotia.app.net.Api
import ru.torrotia.app.net.CreateCommunityRequest
import ru.torrotia.app.net.CreateConvRequest
import ru.torrotia.app.net.SendMessageRequest
import ru.torrotia.app.net.SocketBus

/** Job 22: SyncWorker run by WorkManager (initialised from the manifest) posts what the app missed, once. */
class SyncTest : AppTest() {

    /** A validated network, as WorkManager wants for SyncWorker's constraint. */
    private fun online() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** The next period: a fresh request of the unique work runs at once; a run ends by asking for the service. */
    private fun nextRun() {
        shadowOf(app).clearStartedServices()
        SyncWorker.cancel(app)
        SyncWorker.schedule(app)
        waitFor("a sync run") { shadowOf(app).peekNextStartedService() != null }
    }

    @Test
    fun aRunAfterMissedMessagesPostsThemOnceAndTheMissedCall() {
        val fresh = StubServer.start()
        System.setProperty("torrotia.base_url", fresh.url)
        Api.init(app)
        val me = signIn("Анна", on = fresh)
        val bob = peer("Борис", on = fresh)
        val club = bob.call { createCommunity(CreateCommunityRequest("Клуб")) }.body()!!.community!!
        runBlocking { Api.service.joinCommunity(club.id) }
        val section = club.sections.single().id
        val conv = bob.call { createConversation(CreateConvRequest(me.id)) }.body()!!.conversationId
        val old = bob.call { sendToSection(section, SendMessageRequest("Старое")) }.body()!!.message!!.id
        online()
        startProviders()

        SyncWorker.schedule(app)
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(app).getWorkInfosForUniqueWork("torrotia-sync").get().single().state)
        waitFor("the first run") { app.getSharedPreferences("torrotia_sync", 0).getLong("last_message_id", 0) == old }
        assertEquals(0, notes.size())

        bob.call { sendToSection(section, SendMessageRequest("Новости")) }
        bob.request("message:send", JSONObject().put("conversation_id", conv).put("body", "Ты где?"))
        val call = bob.request("call:offer", JSONObject().put("to_user_id", me.id).put("call_type", "audio")
            .put("sdp", JSONObject().put("type", "offer").put("sdp", "v=0"))).getLong("call_id")
        bob.request("call:hangup", JSONObject().put("call_id", call))
        assertEquals(section, call) // a fresh server: the call's notifications must leave the section's alone
        nextRun()
        assertEquals("Борис: Новости", notes.getNotification(section.toInt()).text)
        assertEquals("💬 Клуб · Общий", notes.getNotification(section.toInt()).title)
        assertEquals("Ты где?", notes.getNotification((conv + 3_000_000).toInt()).text)
        assertEquals("Пропущенный звонок", notes.getNotification(call.toInt() + 4_000_000).title)

        app.getSystemService(NotificationManager::class.java).cancelAll()
        nextRun()
        assertTrue(notes.allNotifications.isEmpty())
    }

    @Test
    fun messagesSeenLiveAreNotPostedAgainByTheNextRun() {
        val me = signIn("Анна")
        val bob = peer("Борис")
        val conv = bob.call { createConversation(CreateConvRequest(me.id)) }.body()!!.conversationId
        ConnectionService.startIfNeeded(app)
        val service = runService()
        waitFor("the background connection") { SocketBus.getSocket()?.connected() == true }
        bob.request("message:send", JSONObject().put("conversation_id", conv).put("body", "Привет"))
        waitFor("its notification") { notes.getNotification((conv + 3_000_000).toInt()) != null }

        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        bob.request("message:send", JSONObject().put("conversation_id", conv).put("body", "Видела?"))
        waitFor("the message on the home screen") { texts(home.get()).contains("Видела?") }
        home.pause().stop()
        service.destroy()
        app.getSystemService(NotificationManager::class.java).cancelAll()

        online()
        startProviders()
        nextRun()
        assertTrue(notes.allNotifications.isEmpty())
    }
}
