/*
 * Records, sends and plays a voice note in the chat screen. The first mic tap is denied; after the
 * permission is granted, the test fills the recorder's output file with random bytes and lets time
 * pass on both clocks before sending. The peer must then see an audio attachment with a plausible
 * duration and identical bytes. A tap on the row plays it and a second tap stops it. Finally, a
 * recording with no time passed is refused as too short, and a cancelled one leaves no file and
 * sends nothing.
 */
package ru.torrotia.app

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.io.File
import java.time.Duration
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers

/** A voice note recorded with the mic button, sent with its duration, played back. */
class VoiceTest : ChatScreens() {

    @Test
    fun recordSendAndPlay() {
        signIn("Анна")
        val petr = peer("Пётр")
        val (_, sid) = community(petr)
        // Every media file reports 60_000 ms with no preparation delay, so playback can start at
        // once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        val chat = openFromHome("Общий")
        waitFor("the chat") { chat.findViewById<View>(R.id.composerBar).isShown }

        chat.findViewById<View>(R.id.mic).performClick()
        // The first tap only asks for the permission. Answering no must show the toast and start
        // no recording.
        denyMic(chat)
        assertEquals("Без доступа к микрофону голосовое не записать", toast())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        chat.findViewById<View>(R.id.mic).performClick()
        val sound = Random(3).nextBytes(20_000)
        // 20_000 random bytes stand for the recorded sound; the peer must later download exactly
        // these.
        recording(chat).writeBytes(sound)
        speak(2_100)
        assertTrue(chat.findViewById<TextView>(R.id.recTime).text.matches(Regex("0:0[2-9]")))
        chat.findViewById<View>(R.id.recSend).performClick()
        waitFor("the voice note sent") { messages(petr, sid).lastOrNull()?.attachments?.firstOrNull()?.kind == "audio" }
        val att = messages(petr, sid).last().attachments!![0]
        // The duration must cover the 2_100 ms spoken and stay under 10 s, so whole seconds are 2
        // to 9 and the label below fits 0:0X. For example, 2_350 ms gives "Голосовое · 0:02".
        assertTrue("${att.durationMs}", att.durationMs in 2_100..9_999)
        assertArrayEquals(sound, download(petr, att.url))
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.composerBar).visibility)

        val label = "Голосовое · 0:0${att.durationMs / 1000}"
        waitFor("the voice row") { shown(chat).contains(label) }
        val id = chat.adapter.items().last().id
        tap(chat.findViewById(R.id.list), label)
        waitFor("playing") { chat.adapter.playingAudioId == id && shown(chat).contains("⏸") }
        tap(chat.findViewById(R.id.list), label)
        // playingAudioId returns to 0 as soon as the second tap is handled. The pause glyph may
        // leave the row later, hence the wait below.
        assertEquals(0L, chat.adapter.playingAudioId)
        waitFor("stopped") { !shown(chat).contains("⏸") }

        // No time passes before sending, so the note is refused as too short.
        chat.findViewById<View>(R.id.mic).performClick()
        recording(chat).writeBytes(sound)
        chat.findViewById<View>(R.id.recSend).performClick()
        assertEquals("Слишком короткое голосовое", toast())
        chat.findViewById<View>(R.id.mic).performClick()
        recording(chat).writeBytes(sound)
        speak(1_000)
        chat.findViewById<View>(R.id.recCancel).performClick()
        // Cancelling must delete the recording from the voice cache folder.
        assertTrue(File(app.cacheDir, "voice").listFiles()!!.isEmpty())
        settle(500)
        // After half a second the peer's last attachment is still the first note, so neither the
        // short note nor the cancelled one was sent.
        assertEquals(att.url, messages(petr, sid).last().attachments!![0].url)
    }

    /** Time passes while recording: the recorder's clock is the wall clock, the screen's timer the looper's. */
    private fun speak(ms: Long) {
        Thread.sleep(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** The user says no to the microphone permission request. */
    private fun denyMic(chat: ChatActivity) {
        val asked = shadowOf(chat).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        chat.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
    }

    /** The file the recorder writes to, which the test fills as the device would. */
    private fun recording(chat: ChatActivity): File {
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.recBar).visibility)
        // The recorder sits in the private field recorder and is read by reflection; its shadow
        // gives the path the app asked it to write to.
        return File(shadowOf(ReflectionHelpers.getField<MediaRecorder>(chat, "recorder")).outputPath)
    }
}
