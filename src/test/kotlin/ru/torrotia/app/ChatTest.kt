package ru.torrotia.app

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.torrotia.app.net.CreateCommunityRequest
import ru.torrotia.app.net.CreateConvRequest
import ru.torrotia.app.net.CreateSectionRequest
import ru.torrotia.app.net.SendMessageRequest

/** The chat of a section and of a private chat, opened from the home list. */
class ChatTest : ChatScreens() {

    @Test
    fun sectionChatFromHome() {
        signIn("Анна")
        val petr = peer("Пётр")
        val (cid, sid) = community(petr)
        for (i in 1..55) petr.call { sendToSection(sid, SendMessageRequest("m$i")) }
        petr.socket

        val chat = openFromHome("Общий")
        waitFor("the newest page") { chat.adapter.itemCount == 50 && shown(chat).contains("m55") }
        val list = chat.findViewById<RecyclerView>(R.id.list)
        list.scrollBy(0, -100_000)
        waitFor("the older page") { chat.adapter.itemCount == 55 }
        assertEquals("m1", chat.adapter.items().first().body)
        waitFor("read mark") { api { communities() }.body()!!.communities.first { it.id == cid }.unread == 0 }
        list.scrollToPosition(54)
        settle(300)

        send(chat, "   ")
        assertEquals("Напишите сообщение", toast())
        assertEquals("m55", messages(petr, sid).last().body)

        send(chat, "Привет всем")
        waitFor("typing at the peer") { petr.events.any { it.first == "typing" } }
        waitFor("sent") { messages(petr, sid).last().body == "Привет всем" }
        waitFor("confirmed once") { chat.adapter.items().count { it.body == "Привет всем" && it.id != 0L } == 1 }
        assertEquals(1, chat.adapter.items().count { it.body == "Привет всем" })

        row(chat, "m55").findViewById<View>(R.id.replyLink).performClick()
        assertTrue(texts(chat.findViewById<View>(R.id.replyBar)).any { it.contains("Пётр: m55") })
        send(chat, "Ответ")
        waitFor("the reply") { messages(petr, sid).last().replyTo?.text == "m55" }

        petr.call { sendToSection(sid, SendMessageRequest("живое")) }
        waitFor("a live message") { shown(chat).contains("живое") }
        petr.socket.emit("typing", JSONObject().put("section_id", sid))
        waitFor("typing shown") { texts(chat).contains("Пётр печатает…") }
    }

    @Test
    fun privateChatFromHome() {
        val me = signIn("Анна")
        val petr = peer("Пётр")
        val conv = petr.call { createConversation(CreateConvRequest(me.id)) }.body()!!.conversationId
        petr.request("message:send", JSONObject().put("conversation_id", conv).put("body", "Привет"))

        val chat = openFromHome("Пётр")
        runService()
        waitFor("the history") { shown(chat).contains("Привет") }
        val status = chat.findViewById<TextView>(R.id.peerStatus)
        waitFor("the peer online") { status.text == "в сети" }
        waitFor("read mark") { petr.call { conversations() }.body()!!.conversations[0].peerLastRead > 0 }

        petr.request("message:send", JSONObject().put("conversation_id", conv).put("body", "Как дела?"))
        waitFor("a live message") { shown(chat).contains("Как дела?") }
        send(chat, "Хорошо")
        waitFor("the peer got it") { petr.events.any { it.first == "message:new" && it.second.optString("body") == "Хорошо" } }
        waitFor("confirmed") { chat.adapter.items().last().id != 0L }
        settle(300)
        assertEquals(1, chat.adapter.items().count { it.body == "Хорошо" })

        petr.socket.emit("typing", JSONObject().put("conversation_id", conv))
        waitFor("typing shown") { texts(chat).contains("Пётр печатает…") }
        petr.close()
        waitFor("last seen") { status.text.startsWith("был(а) ") }
    }

    @Test
    fun searchEmojiReactionsActionsAndPin() {
        signIn("Анна")
        val petr = peer("Пётр")
        val (_, sid) = community(petr)
        petr.call { sendToSection(sid, SendMessageRequest("яблоко")) }
        val pear = petr.call { sendToSection(sid, SendMessageRequest("груша")) }.body()!!.message!!.id
        val chat = openFromHome("Общий")
        waitFor("the history") { shown(chat).contains("груша") }
        send(chat, "яблочный сок")
        waitFor("sent") { chat.adapter.items().last().id != 0L }
        val juice = chat.adapter.items().last().id

        chat.findViewById<View>(R.id.searchBtn).performClick()
        chat.findViewById<EditText>(R.id.searchInput).setText("ябл")
        waitFor("found") { chat.adapter.itemCount == 2 }
        chat.findViewById<View>(R.id.searchClose).performClick()
        waitFor("the whole chat again") { chat.adapter.itemCount == 3 }

        chat.findViewById<View>(R.id.emoji).performClick()
        val grid = chat.findViewById<RecyclerView>(R.id.emojiGrid)
        waitFor("the emoji") { find(grid, "😀") != null }
        tap(grid, "😀")
        assertEquals("😀", chat.findViewById<EditText>(R.id.input).text.toString())
        chat.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.GONE, chat.findViewById<View>(R.id.emojiPanel).visibility)
        assertTrue(!chat.isFinishing)

        row(chat, "груша").findViewById<View>(R.id.reactLink).performClick()
        pick("👍")
        waitFor("the reaction") { shown(chat).contains("👍 1") }
        assertEquals(1, message(pear).reactions!!.single().count)
        tap(chat.findViewById(R.id.list), "👍 1")
        waitFor("the reaction taken back") { message(pear).reactions!!.isEmpty() }

        row(chat, "груша").findViewById<View>(R.id.actionsLink).performClick()
        pick("Закрепить")
        waitFor("pinned") { texts(chat.findViewById<View>(R.id.pinMark)).contains("📌 Пётр: груша") }
        assertTrue(message(pear).isPinned)

        row(chat, "яблочный сок").findViewById<View>(R.id.actionsLink).performClick()
        pick("Изменить")
        fields(dialog().window!!.decorView).single().setText("апельсиновый сок")
        press(DialogInterface.BUTTON_POSITIVE)
        waitFor("edited") { message(juice).body == "апельсиновый сок" && shown(chat).any { it.contains("изменено") } }
        row(chat, "апельсиновый сок").findViewById<View>(R.id.actionsLink).performClick()
        pick("Удалить")
        press(DialogInterface.BUTTON_POSITIVE)
        waitFor("deleted") { message(juice).isDeleted && !shown(chat).contains("апельсиновый сок") }
    }

    @Test
    fun announcementsLetMembersReadOnly() {
        signIn("Анна")
        val petr = peer("Пётр")
        val c = petr.call { createCommunity(CreateCommunityRequest("Дом")) }.body()!!.community!!
        val s = petr.call { createSection(c.id, CreateSectionRequest("Новости", kind = "announce")) }.body()!!.section!!
        petr.call { sendToSection(s.id, SendMessageRequest("Отключат воду")) }
        api { joinCommunity(c.id) }

        val chat = openFromHome("Новости")
        waitFor("the history") { shown(chat).contains("Отключат воду") }
        assertEquals(View.GONE, chat.findViewById<View>(R.id.composerBar).visibility)
        assertEquals("Писать могут только администраторы", chat.findViewById<TextView>(R.id.why).text.toString())
        row(chat, "Отключат воду").findViewById<View>(R.id.actionsLink).performClick()
        assertEquals(listOf("Ответить", "Копировать"), dialogItems())
    }

    @Test
    fun clearPrivateChat() {
        val me = signIn("Анна")
        val petr = peer("Пётр")
        val conv = petr.call { createConversation(CreateConvRequest(me.id)) }.body()!!.conversationId
        petr.request("message:send", JSONObject().put("conversation_id", conv).put("body", "Секрет"))
        val chat = openFromHome("Пётр")
        waitFor("the history") { shown(chat).contains("Секрет") }
        chat.findViewById<View>(R.id.menu).performClick()
        menu("Очистить чат")
        press(DialogInterface.BUTTON_POSITIVE)
        waitFor("the chat closed") { chat.isFinishing }
        assertTrue(petr.call { conversationMessages(conv, null) }.body()!!.messages.isEmpty())
    }
}
