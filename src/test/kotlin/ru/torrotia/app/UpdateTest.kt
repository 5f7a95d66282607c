/*
 * Drives the update flow against a test server of its own, started with a random file offered as a
 * given version. The first test taps the banner twice. Without install permission it gets a toast
 * and the system settings screen; with permission the file is downloaded, matches the served bytes
 * and opens one installer session. After one served byte is changed, the download is refused and
 * deleted. The second test offers the installed version, so the banner stays hidden and the menu
 * check reports it.
 */
package ru.torrotia.app

import android.content.DialogInterface
import android.provider.Settings
import android.view.View
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import ru.torrotia.app.net.Api

/** The update banner, the download with its checks and the installer session. */
class UpdateTest : AppTest() {

    /**
     * The bytes are seeded, so every run serves the same 200_000-byte file.
     */
    private val apk = File.createTempFile("chatmaster-", ".apk").apply { deleteOnExit(); writeBytes(Random(7).nextBytes(200_000)) }

    private fun serverOffering(version: String) {
        // The shared server offers no file, so each test starts one with the file and version it
        // needs, then points the app at it and signs in.
        val s = StubServer.start("--apk", apk.path, "--apk-version", version)
        System.setProperty("torrotia.base_url", s.url)
        Api.init(app)
        signIn(on = s)
    }

    /** Robolectric keeps this permission for the next tests. */
    @After
    fun takeInstallPermissionBack() = shadowOf(app.packageManager).setCanRequestPackageInstalls(false)

    @Test
    fun newerVersionIsDownloadedVerifiedAndInstalledAndACorruptedOneRefused() {
        serverOffering("1.1")
        val home = launch<MainActivity>()
        val banner = home.findViewById<View>(R.id.updateBanner)
        waitFor("the update banner") { banner.visibility == View.VISIBLE }
        banner.performClick()
        assertTrue(texts(dialog().window!!.decorView).contains("Обновление 1.1"))
        press(DialogInterface.BUTTON_POSITIVE)
        waitToast("Разрешите приложению устанавливать обновления")
        // Without permission the app asks for it and opens the system screen for installing from
        // unknown sources instead of downloading.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(home).nextStartedActivity.action)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        banner.performClick()
        press(DialogInterface.BUTTON_POSITIVE)
        // A broadcast with InstallResultReceiver.ACTION shows that the installer session was
        // committed.
        waitFor("the installer's answer") { shadowOf(app).broadcastIntents.any { it.action == InstallResultReceiver.ACTION } }
        assertEquals(1, app.packageManager.packageInstaller.mySessions.size)
        val downloaded = File(app.cacheDir, "updates/torrotia-1.1.apk")
        assertArrayEquals(apk.readBytes(), downloaded.readBytes())

        // Changing the byte at offset 1000 makes the next download fail the app's checks. The file
        // must be deleted, and the session count must stay 1, so no second session was opened.
        apk.writeBytes(apk.readBytes().also { it[1000] = (it[1000] + 1).toByte() })
        banner.performClick()
        press(DialogInterface.BUTTON_POSITIVE)
        waitToast("Файл обновления повреждён — установка отменена")
        assertFalse(downloaded.exists())
        assertEquals(1, app.packageManager.packageInstaller.mySessions.size)
    }

    @Test
    fun sameVersionHidesTheBannerAndTheCheckSaysSo() {
        serverOffering("1.0")
        val home = launch<MainActivity>()
        home.findViewById<View>(R.id.menuBtn).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // single fails if the item is missing or appears twice.
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.single { it.title == "Проверить обновления" }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
        waitToast("У вас последняя версия (1.0)")
        assertEquals(View.GONE, home.findViewById<View>(R.id.updateBanner).visibility)
    }
}
