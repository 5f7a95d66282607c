package ru.torrotia.app

import android.content.Intent
import android.media.MediaMetadataRetriever
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** Files picked with the attach button arrive in the chat and open; the video offer. */
class AttachmentTest : ChatScreens() {

    @Test
    fun pickedFilesArriveAndOpen() {
        signIn("Анна")
        val petr = peer("Пётр")
        val (_, sid) = community(petr)
        val photo = Random(1).nextBytes(5_000)
        val big = Random(2).nextBytes(1_500_000)
        val scan = Random(5).nextBytes(1_200_000)
        val picked = listOf(
            Docs.put(app, "locked.pdf", ByteArray(300)), Docs.put(app, "фото.png", photo),
            Docs.put(app, "big.bin", big), Docs.put(app, "unsized.pdf", scan),
        )
        val chat = openFromHome("Общий")
        waitFor("the chat") { chat.findViewById<View>(R.id.composerBar).isShown }

        chat.findViewById<android.widget.EditText>(R.id.input).setText("Смотрите")
        attach(chat, picked)
        waitFor("three files sent") { messages(petr, sid).count { !it.attachments.isNullOrEmpty() } == 3 }
        assertTrue(ShadowToast.showedToast("Не удалось отправить «locked.pdf»"))
        val (image, file, unsized) = messages(petr, sid).takeLast(3)
        assertEquals("Смотрите", image.body)
        assertEquals("image", image.attachments!![0].kind)
        assertArrayEquals(photo, download(petr, image.attachments!![0].url))
        assertEquals("", file.body)
        assertArrayEquals(big, download(petr, file.attachments!![0].url))
        assertArrayEquals(scan, download(petr, unsized.attachments!![0].url))

        waitFor("the file row") { find(chat.findViewById<RecyclerView>(R.id.list), "📎 big.bin") != null }
        tap(chat.findViewById(R.id.list), "📎 big.bin")
        var view: Intent? = null
        waitFor("the file opened") {
            view = shadowOf(chat).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } ?: view
            view != null
        }
        assertEquals("application/octet-stream", view!!.type)
        assertEquals("ru.torrotia.app.files", view!!.data!!.authority)
        assertTrue(view!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(big, app.contentResolver.openInputStream(view!!.data!!)!!.use { it.readBytes() })

        api { logout() }   // the session ends (signed out on another phone)
        tap(chat.findViewById(R.id.list), "📎 big.bin")
        waitToast("Не удалось скачать «big.bin»")
        assertEquals(null, shadowOf(chat).nextStartedActivity)
    }

    @Test
    fun bigVideoIsOfferedCompressionAndTheOriginalGoesWhenItFails() {
        signIn("Анна")
        val petr = peer("Пётр")
        val (_, sid) = community(petr)
        val clip = Docs.put(app, "clip.mp4", ByteArray(21 * 1024 * 1024) { it.toByte() })
        val source = DataSource.toDataSource(app, clip)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "20000")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes")
        ShadowStatFs.registerStats(app.cacheDir, 1_000_000, 1_000_000, 1_000_000)
        val chat = openFromHome("Общий")
        waitFor("the chat") { chat.findViewById<View>(R.id.composerBar).isShown }

        attach(chat, listOf(clip))
        waitFor("the offer") { (ShadowDialog.getLatestDialog() as? android.app.AlertDialog)?.listView != null }
        val offer = dialogItems()
        assertEquals(4, offer.size)
        assertEquals("Средне · 720p — разумная середина · около 7.3 МБ ✓", offer[1])
        assertEquals("Отправить без сжатия · 21.0 МБ", offer[3])
        pick(offer[1])
        waitFor("the original sent", 60_000) { messages(petr, sid).any { it.attachments?.firstOrNull()?.name == "clip.mp4" } }
        val att = messages(petr, sid).last().attachments!![0]
        assertEquals("video" to 21L * 1024 * 1024, att.kind to att.size)
        assertTrue(File(app.cacheDir, "outgoing").listFiles().orEmpty().none { it.name.startsWith("video_") })
    }
}
