package ru.torrotia.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.torrotia.app.net.CreateCommunityRequest
import ru.torrotia.app.net.CreateConvRequest
import ru.torrotia.app.net.SendMessageRequest
import ru.torrotia.app.net.SocketBus

/** The background connection posts notifications; boot and update restart it for a signed-in user. */
class BackgroundTest : AppTest() {

    private fun posted(id: Int): Notification {
        waitFor("notification $id") { notes.getNotification(id) != null }
        return notes.getNotification(id)
    }

    @Test
    fun messagesWhileInTheBackgroundPostNotificationsButNotForTheOpenChat() {
        val me = signIn("Анна")
        val bob = peer("Борис")
        val club = bob.call { createCommunity(CreateCommunityRequest("Клуб")) }.body()!!.community!!
        api { joinCommunity(club.id) }
        val section = club.sections.single().id
        val conv = bob.call { createConversation(CreateConvRequest(me.id)) }.body()!!.conversationId
        val home = opened(MainActivity::class.java)
        waitFor("the home list") { texts(home.get()).any { it.contains("Общий") } }
        runService()
        home.pause().stop()
        waitFor("the background connection") { SocketBus.getSocket()?.connected() == true }

        bob.call { sendToSection(section, SendMessageRequest("Всем привет")) }
        val plain = posted(section.toInt())
        assertEquals(listOf(CHANNEL_MESSAGES, "💬 Клуб · Общий", "Борис: Всем привет"), listOf(plain.channelId, plain.title, plain.text))
        bob.call { sendToSection(section, SendMessageRequest("@Анна загляни")) }
        waitFor("the mention") { notes.getNotification(section.toInt()).channelId == CHANNEL_MENTIONS }
        assertEquals("Вас упомянули · 💬 Клуб · Общий", notes.getNotification(section.toInt()).title)
        bob.request("message:send", JSONObject().put("conversation_id", conv).put("body", "Как дела?"))
        val direct = posted((conv + 3_000_000).toInt())
        assertEquals(listOf(CHANNEL_MESSAGES, "Борис", "Как дела?"), listOf(direct.channelId, direct.title, direct.text))

        app.getSystemService(NotificationManager::class.java).cancelAll()
        val chat = opened(ChatActivity::class.java, Intent(app, ChatActivity::class.java)
            .putExtra("conversation_id", conv).putExtra("peer_id", bob.id).putExtra("title", "Борис")).pause().stop().get()
        bob.request("message:send", JSONObject().put("conversation_id", conv).put("body", "Ты тут?"))
        waitFor("the open chat to show it") { chat.adapter.items().any { it.body == "Ты тут?" } }
        bob.call { sendToSection(section, SendMessageRequest("Ещё новость")) }
        posted(section.toInt())
        assertNull(notes.getNotification((conv + 3_000_000).toInt()))
    }

    @Test
    fun bootAndUpdateStartTheServiceOnceAndOnlyForASignedInUser() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        settle(200)
        assertNull(shadowOf(app).nextStartedService)

        signIn()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        settle(200)
        runService()
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        app.sendBroadcast(Intent("android.intent.action.QUICKBOOT_POWERON"))
        settle(200)
        assertNull(shadowOf(app).nextStartedService)
        assertEquals("Версия 1.0 — нажмите, чтобы открыть", notes.getNotification(909_090).text)
    }
}
