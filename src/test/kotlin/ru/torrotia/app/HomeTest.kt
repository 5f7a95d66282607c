/*
 * Drives the home screen against a live test server. Each test signs in, has peers create
 * server-side state through the API, then opens the home screen and checks what it lists. world()
 * builds the setup for the first two tests: a community owned by a peer that the signed-in user
 * joins, one message in its first section and one in a private conversation. It returns the ids
 * that the assertions compare against rows and intent extras. The tests cover the unread count in
 * the status line, pull-to-refresh, socket-driven reloads, search that shows only the latest
 * query, and starting a private chat from the main menu.
 */
package ru.torrotia.app

import android.content.DialogInterface
import android.graphics.drawable.GradientDrawable
import android.widget.EditText
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.torrotia.app.net.Api
import ru.torrotia.app.net.CreateCommunityRequest
import ru.torrotia.app.net.CreateConvRequest
import ru.torrotia.app.net.SendMessageRequest
import ru.torrotia.app.net.Session
import ru.torrotia.app.net.SocketBus

/** The home list, its search, and writing to a person from the ☰ menu. */
class HomeTest : AppTest() {

    /**
     * Names and ids from world() that the tests compare with what the screens show and with the
     * extras of the intents they start.
     */
    private class World(val bob: Peer, val title: String, val communityId: Long, val sectionId: Long, val convId: Long)

    /** Bob's community that the app's user joined, with one message there and one in a private chat. */
    private fun world(bobName: String, inSection: String, inPrivate: String): World {
        /**
         * The signed-in user's id is the one the peer opens the private conversation with further
         * down.
         */
        val me = signIn("Анна")
        val bob = peer(bobName)
        val title = uniq("Двор")
        /**
         * The created community's first section gets the group message; its id is kept so the
         * search test can check the section intent.
         */
        val c = bob.call { createCommunity(CreateCommunityRequest(title)) }.body()!!.community!!
        api { joinCommunity(c.id) }
        bob.call { sendToSection(c.sections[0].id, SendMessageRequest(inSection)) }
        val conv = bob.call { createConversation(CreateConvRequest(me.id)) }.body()!!.conversationId
        /**
         * The private message goes through a socket request rather than the REST API, using the
         * conversation id from the line above.
         */
        bob.request("message:send", JSONObject().put("conversation_id", conv).put("body", inPrivate))
        return World(bob, title, c.id, c.sections[0].id, conv)
    }

    @Test
    fun listShowsUnreadAndReloadsLiveAndOnPull() {
        val w = world(uniq("Борис"), "Привет всем", "Лично тебе")
        val main = home()
        val shown = texts(main)
        // One message in the section and one in the private chat make two unread, so the status
        // line reads "2 новых"; a third message sent live later makes it 3.
        for (t in listOf(w.title, "2 участников", "Общий", "${w.bob.user.nickname}: Привет всем", "ЛИЧНЫЕ СООБЩЕНИЯ", w.bob.user.nickname, "Лично тебе"))
            assertTrue("$t in $shown", t in shown)
        val state = main.findViewById<TextView>(R.id.connState)
        assertEquals("Чатмастер · 2 новых", state.text.toString())

        // A row's badge bound to Bob's photo and, before the photo arrives, to another user's letter keeps the letter.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        // An 8×8 PNG written by ImageIO is uploaded as the multipart "file" part; the avatar in
        // the response is what the first bind receives.
        val photo = w.bob.call { uploadAvatar(MultipartBody.Part.createFormData("file", "bob.png", png.toRequestBody("image/png".toMediaType()))) }
        val badge = main.findViewById<TextView>(R.id.avatar)
        AvatarPicker.bind(badge, w.bob.user.nickname, photo.body()!!.user!!.avatar)
        AvatarPicker.bind(badge, "Вера", null)
        settle(1000)
        // "В" is the first letter of the second name bound, and the GradientDrawable background
        // shows that the badge still holds the letter rather than the photo.
        assertEquals("В", badge.text.toString())
        assertTrue(badge.background is GradientDrawable)

        // Setting isRefreshing does not call the listener, so pull() reads SwipeRefreshLayout's
        // private mListener field by reflection and calls onRefresh itself after switching the
        // spinner on.
        fun pull() = main.findViewById<SwipeRefreshLayout>(R.id.swipe).let { swipe ->
            val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            swipe.isRefreshing = true
            (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        }
        // A third user joins only on the server; after the pull the list must count 3 members.
        peer("Вера").call { joinCommunity(w.communityId) }
        pull()
        waitFor("the pulled list") { "3 участников" in texts(main) }

        // The live reload depends on the socket, so the test waits for it to connect before the
        // peer sends.
        waitFor("the socket") { SocketBus.getSocket()?.connected() == true }
        w.bob.call { sendToSection(w.sectionId, SendMessageRequest("Ещё одно")) }
        waitFor("the live reload") { state.text.toString() == "Чатмастер · 3 новых" }
        assertTrue("${w.bob.user.nickname}: Ещё одно" in texts(main))

        // With the cookie jar cleared, the refresh request carries no session; the app is expected
        // to go to the login screen and reset Session.meId to 0.
        Api.cookieJar.clear()
        pull()
        next<LoginActivity>(main)
        assertEquals(0L, Session.meId)
    }

    @Test
    fun searchFindsPeopleAndMessagesAndOpensThem() {
        val w = world(uniq("Морозов"), "Встреча у фонтана", "Фонтан починили?")
        val main = home()
        val search = main.findViewById<EditText>(R.id.search)
        search.setText(w.bob.user.nickname)
        // Two quick changes of the query: only the short "Об" may take effect, so the people
        // results for the first text must never appear.
        search.setText("Об")
        settle(600)
        assertFalse("a stale search must not show", "ЛЮДИ" in texts(main))
        assertEquals(listOf(w.title, "Общий"), texts(main).filter { it == w.title || it == "Общий" })
        // A two-letter query filters the community list by title but searches no people.
        assertFalse("a short query searches no people", w.bob.user.nickname in texts(main))

        search.setText(w.bob.user.nickname)
        waitFor("people") { "ЛЮДИ" in texts(main) }
        assertTrue(w.bob.user.nickname in texts(main))

        search.setText("фонтан")
        waitFor("messages") { "СООБЩЕНИЯ" in texts(main) }
        // A message query hides the community that only matched the earlier text.
        assertFalse(w.title in texts(main))
        tap(main.findViewById(R.id.list), "Встреча у фонтана")
        val section = started(main)
        assertEquals(ChatActivity::class.java.name, section.component!!.className)
        assertEquals(w.sectionId, section.getLongExtra("section_id", 0))
        assertEquals(w.communityId, section.getLongExtra("community_id", 0))
        // The section intent carries the section name with a 💬 prefix as title, the community
        // title as subtitle and the user's role.
        assertEquals(listOf("💬 Общий", w.title, "member"),
            listOf("title", "subtitle", "my_role").map { section.getStringExtra(it) })

        tap(main.findViewById(R.id.list), "Фонтан починили?")
        val private = started(main)
        assertEquals(w.convId, private.getLongExtra("conversation_id", 0))
        assertEquals(w.bob.id, private.getLongExtra("peer_id", 0))
        assertEquals(w.bob.user.nickname, private.getStringExtra("title"))

        search.setText(uniq("никто"))
        waitFor("the nothing-found hint") { texts(main).any { it.startsWith("Ничего не нашлось") } }
    }

    @Test
    fun writeToPersonFromMenu() {
        signIn("Анна")
        val gleb = peer(uniq("Глеб"))
        val main = home()
        fun ask(q: String) {
            mainMenu(main, "Написать человеку")
            // The dialog field is found by its hint; queries under 3 characters are refused before
            // any search, as the next toast shows.
            field(dialogView(), "Ник или email, минимум 3 символа").setText(q)
            press(DialogInterface.BUTTON_POSITIVE)
        }
        ask("Гл")
        waitToast("Слишком короткий запрос")
        ask(uniq("Нетакого"))
        waitToast("Никого не нашлось")

        ask(gleb.user.nickname)
        // pick() throws until the found person appears in the dialog, so runCatching turns it into
        // the waited-for condition.
        waitFor("the people found") { runCatching { pick(gleb.user.nickname) }.isSuccess }
        val chat = started(main)
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(gleb.id, chat.getLongExtra("peer_id", 0))
        // single() makes sure picking the person created exactly one conversation, and the chat
        // was started with its id.
        val conv = gleb.call { conversations() }.body()!!.conversations.single()
        assertEquals(conv.id, chat.getLongExtra("conversation_id", 0))
    }
}
