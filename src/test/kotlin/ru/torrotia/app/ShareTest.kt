/*
 * Tests sharing into the app. ShareActivity receives a send intent with files and text, asks in a
 * dialog which chat to use, then starts the chat screen, which sends the files. The first test
 * checks that the file arrives byte for byte, that the shared text waits in the composer and that
 * recreating the chat does not send it again. The second sends two files to a private chat and
 * covers an intent with nothing to send and a signed-out user.
 */
package ru.torrotia.app

import android.content.Intent
import android.net.Uri
import android.widget.EditText
import kotlin.random.Random
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.torrotia.app.net.CreateConvRequest
import ru.torrotia.app.net.Session

/** Another app shares files or text into a chat the user picks. */
class ShareTest : ChatScreens() {

    @Test
    fun fileAndTextIntoASection() {
        signIn("Анна")
        val petr = peer("Пётр")
        val (_, sid) = community(petr)
        // The seed 4 makes the 4 000 bytes the same on every run; the downloaded file is compared
        // against them.
        val photo = Random(4).nextBytes(4_000)
        val share = launch<ShareActivity>(
            Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Docs.put(app, "photo.png", photo)).putExtra(Intent.EXTRA_TEXT, "Глядите"),
        )
        waitFor("where to send") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Exactly one destination is offered: the section of the peer's community.
        assertEquals(listOf("💬 Двор · Общий"), dialogItems())
        pick("💬 Двор · Общий")
        val screen = opened(ChatActivity::class.java, shadowOf(share).nextStartedActivity)
        waitFor("the file sent") { messages(petr, sid).lastOrNull()?.attachments?.firstOrNull()?.name == "photo.png" }
        assertArrayEquals(photo, download(petr, messages(petr, sid).last().attachments!![0].url))
        // The shared text is placed in the composer rather than sent with the file.
        assertEquals("Глядите", screen.get().findViewById<EditText>(R.id.input).text.toString())
        screen.recreate()   // the phone turned
        settle(1_000)
        // Still one message: recreating the chat must not send the file again.
        assertEquals(1, messages(petr, sid).size)
    }

    @Test
    fun severalFilesIntoAPrivateChat() {
        val me = signIn("Анна")
        val petr = peer("Пётр")
        val conv = petr.call { createConversation(CreateConvRequest(me.id)) }.body()!!.conversationId
        petr.request("message:send", JSONObject().put("conversation_id", conv).put("body", "Пришли фото"))
        val files = arrayListOf<Uri>(Docs.put(app, "a.png", byteArrayOf(1, 2, 3)), Docs.put(app, "b.pdf", byteArrayOf(4, 5)))
        val share = launch<ShareActivity>(Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putExtra(Intent.EXTRA_STREAM, files))
        waitFor("where to send") { ShadowDialog.getLatestDialog()?.isShowing == true }
        pick("✉ Пётр")
        next<ChatActivity>(share)
        waitFor("both files sent") {
            // Each file arrives as its own message, in the order in which they were shared.
            petr.call { conversationMessages(conv, null) }.body()!!.messages.mapNotNull { it.attachments?.firstOrNull()?.name } == listOf("a.png", "b.pdf")
        }

        // A text/plain share without any text finishes at once with a toast.
        launch<ShareActivity>(Intent(Intent.ACTION_SEND).setType("text/plain")).let { assertTrue(it.isFinishing) }
        assertEquals("Нечего отправлять", toast())
        // Once the session is cleared, the share is refused with a toast and the splash screen is
        // started.
        Session.clear(app)
        val signedOut = launch<ShareActivity>(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Привет"))
        assertEquals("Сначала войдите в Чатмастер", toast())
        next<SplashActivity>(signedOut)
    }
}
