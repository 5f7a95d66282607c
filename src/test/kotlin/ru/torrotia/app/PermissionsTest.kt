/*
 * Checks the permissions screen and the home screen's readiness banner under Robolectric, with the
 * device state set through shadows. rows() turns the list into a map from title to state and adds
 * " ·" when a row's action button is visible, so one map compares both the states and which rows
 * can still ask. The first test also checks that the dialog shown when home is launched does not
 * come back on a second launch. The second test swaps the system notification service for a proxy
 * to control the full-screen-intent answer, and restores it in finally.
 */
package ru.torrotia.app

import android.Manifest
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog

/** The permissions screen and the home screen's readiness banner. */
class PermissionsTest : AppTest() {

    /**
     * Keys are row titles, so two rows with the same title would collapse into one entry.
     */
    private fun rows(screen: PermissionsActivity): Map<String, String> {
        val list = screen.findViewById<ViewGroup>(R.id.list)
        return (0 until list.childCount).map { list.getChildAt(it) }.associate { row ->
            val button = if (row.findViewById<View>(R.id.action).visibility == View.VISIBLE) " ·" else ""
            row.findViewById<TextView>(R.id.title).text.toString() to row.findViewById<TextView>(R.id.state).text.toString() + button
        }
    }

    /**
     * single() fails unless exactly one row has this title.
     */
    private fun button(screen: PermissionsActivity, title: String) {
        val list = screen.findViewById<ViewGroup>(R.id.list)
        (0 until list.childCount).map { list.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.title).text == title }.findViewById<View>(R.id.action).performClick()
    }

    @Test
    fun screenShowsEachRowWithItsStateAndItsButtonsAsk() {
        signIn()
        // The manufacturer set here is the name that shows up in the autostart row's title below.
        ShadowBuild.setManufacturer("Xiaomi")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val home = launch<MainActivity>()
        assertTrue(texts(dialog().window!!.decorView).contains("Звонки поверх блокировки"))
        // Dismissing the dialog and launching home again keeps the count of shown dialogs at 1.
        press(DialogInterface.BUTTON_NEGATIVE)
        launch<MainActivity>()
        assertEquals(1, ShadowDialog.getShownDialogs().size)

        home.findViewById<View>(R.id.readinessBanner).performClick()
        val screen = next<PermissionsActivity>(home)
        // The three ✕ rows match the count of 3 in the summary line checked next.
        assertEquals(mapOf(
            "Уведомления" to "✓", "Работа в фоне (батарея)" to "✕ ·", "Звонок поверх блокировки" to "✕ ·",
            "Микрофон" to "✓", "Камера" to "• ·", "Фото и видео на устройстве" to "• ·", "Контакты" to "• ·",
            "Установка обновлений" to "• ·", "Автозапуск (Xiaomi)" to "✕ ·",
        ), rows(screen))
        assertTrue(screen.findViewById<TextView>(R.id.summary).text.startsWith("Не хватает важных разрешений: 3."))

        button(screen, "Камера")
        // The button asks only for the camera permission; the test grants it on the shadow app and
        // feeds a granted result back, after which the row must read ✓.
        val asked = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("✓", rows(screen)["Камера"])

        button(screen, "Работа в фоне (батарея)")
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(screen).nextStartedActivity.action)
        // This row first shows a dialog; the settings screen opens only after its positive button.
        button(screen, "Звонок поверх блокировки")
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(screen).nextStartedActivity.action)
    }

    @Test
    fun readinessBannerFollowsBatteryAndLockScreenCalls() {
        signIn()
        // With battery optimisation ignored and full-screen intents allowed, the banner must start
        // hidden and no dialog may show.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // NotificationManager keeps its service in the static sService field. The proxy answers
        // true to canUseFullScreenIntent and forwards every other call to the real service.
        val service = NotificationManager::class.java.getDeclaredField("sService").apply { isAccessible = true }
        val real = NotificationManager.getService()
        val iface = Class.forName("android.app.INotificationManager")
        service.set(null, Proxy.newProxyInstance(iface.classLoader, arrayOf(iface)) { _, m, args ->
            if (m.name == "canUseFullScreenIntent") true else m.invoke(real, *(args ?: emptyArray()))
        })
        try {
            val home = opened(MainActivity::class.java)
            val banner = home.get().findViewById<View>(R.id.readinessBanner)
            assertEquals(View.GONE, banner.visibility)
            assertTrue(ShadowDialog.getShownDialogs().isEmpty())

            // Lowering the calls channel to default importance must make the banner visible on the
            // next resume.
            app.getSystemService(NotificationManager::class.java).getNotificationChannel(CHANNEL_CALLS).importance =
                NotificationManager.IMPORTANCE_DEFAULT
            home.pause().resume()
            assertEquals(View.VISIBLE, banner.visibility)
        } finally {
            // Restoring the static field in finally keeps the proxy from leaking into later tests
            // even when an assertion fails.
            service.set(null, real)
        }
    }
}
