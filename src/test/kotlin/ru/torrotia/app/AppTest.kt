package ru.torrotia.app

import android.app.Activity
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNotificationManager
import org.robolectric.shadows.ShadowToast
import ru.torrotia.app.net.Api
import ru.torrotia.app.net.CodeConfirmRequest
import ru.torrotia.app.net.CodeRequest
import ru.torrotia.app.net.Session
import ru.torrotia.app.net.SocketBus
import ru.torrotia.app.net.UserDto

/**
 * The app run as on a phone under Robolectric, against the server stand-in: helpers to wait for the
 * network, follow started screens and press things in dialogs.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        private val counter = AtomicInteger()

        /** Before the Application of the first test is made: App.onCreate reads the setting. */
        @JvmStatic
        @BeforeClass
        fun pointAppAtStub() {
            System.setProperty("torrotia.base_url", StubServer.shared().url)
        }

        fun email(tag: String) = "$tag${counter.incrementAndGet()}.${System.nanoTime()}@test.example"
    }

    val server: StubServer get() = StubServer.shared()
    val app: App get() = RuntimeEnvironment.getApplication() as App
    val notes: ShadowNotificationManager get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val peers = mutableListOf<Peer>()
    private val services = mutableListOf<ServiceController<ConnectionService>>()

    /** A fresh process: no screen of an earlier test counts as started (App.foreground). */
    @Before
    fun noScreenStarted() {
        App::class.java.getDeclaredField("startedCount").apply { isAccessible = true }.setInt(null, 0)
    }

    @After
    fun closeConnections() {
        services.forEach { it.destroy() }
        screens.forEach { runCatching { it.close() } }
        peers.forEach { it.close() }
        SocketBus.shutdown()
        System.setProperty("torrotia.base_url", server.url)
    }

    fun peer(nick: String, phone: String? = null, on: StubServer = server) = Peer(on, email("peer"), nick, phone).also { peers += it }

    /** Signs the app's user in through the app's own Api (the sign-in screens have their own test). */
    fun signIn(nick: String = "Анна", phone: String? = null, on: StubServer = server): UserDto = runBlocking {
        val email = email("me")
        Api.service.codeRequest(CodeRequest(email))
        val user = Api.service.codeConfirm(CodeConfirmRequest(email, on.code(email), nick, phone = phone)).body()!!.user!!
        Session.save(app, user)
        user
    }

    /** Runs the ConnectionService that the app asked for, as the system would (Robolectric does not). */
    fun runService(): ServiceController<ConnectionService> {
        val intent = shadowOf(app).nextStartedService ?: error("no service was started")
        assertEquals(ConnectionService::class.java.name, intent.component?.className)
        return Robolectric.buildService(ConnectionService::class.java, intent).create().startCommand(0, 0).also { services += it }
    }

    /** Runs the main looper (and its clock, roughly with real time) until cond holds. */
    fun waitFor(what: String, timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (cond()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** Lets the app run (network replies, timers) for about ms of real time. */
    fun settle(ms: Long = 500) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    inline fun <reified T : Activity> launch(intent: Intent? = null): T =
        screen(T::class.java, intent)

    private val screens = mutableListOf<ActivityController<*>>()

    /** Creates and shows a screen; it is closed after the test so a later test's theme change can't recreate it. */
    fun <T : Activity> opened(cls: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(cls, intent).also { screens += it }.setup()

    fun <T : Activity> screen(cls: Class<T>, intent: Intent?): T = opened(cls, intent).get()

    /** The intent of the screen that [from] started next (without creating that screen). */
    fun started(from: Activity): Intent {
        var intent: Intent? = null
        waitFor("a screen after ${from.javaClass.simpleName}") { shadowOf(from).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }

    /** The screen that [from] starts next, created as the system would. */
    fun follow(from: Activity): Activity {
        val intent = started(from)
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return screen(cls, intent)
    }

    inline fun <reified T : Activity> next(from: Activity): T {
        val screen = follow(from)
        assertEquals(T::class.java.name, screen.javaClass.name)
        return screen as T
    }

    /** Signs in on the sign-in screens as a person would; returns the screen reached after them. */
    fun signInByScreens(login: LoginActivity, email: String, nickname: String = "Новичок", phone: String = ""): Activity {
        login.findViewById<EditText>(R.id.email).setText(email)
        login.findViewById<View>(R.id.loginBtn).performClick()
        waitFor("the code step") { login.findViewById<View?>(R.id.verifyBtn) != null }
        login.findViewById<EditText>(R.id.code).setText(server.code(email))
        login.findViewById<View>(R.id.verifyBtn).performClick()
        val screen = follow(login)
        if (screen !is NicknameActivity) return screen
        screen.findViewById<EditText>(R.id.nickname).setText(nickname)
        screen.findViewById<EditText>(R.id.phone).setText(phone)
        screen.findViewById<View>(R.id.continueBtn).performClick()
        return follow(screen)
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun waitToast(text: String) = waitFor("toast «$text»") { toast()?.contains(text) == true }

    fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    private fun dialogList(): ListView = dialog().let { d ->
        (d as? android.app.AlertDialog)?.listView ?: (d as androidx.appcompat.app.AlertDialog).listView
    }

    /** The list entries of the newest dialog. */
    fun dialogItems(): List<String> = dialogList().let { list -> (0 until list.adapter.count).map { list.adapter.getItem(it).toString() } }

    /** Taps the list entry with this text in the newest dialog. */
    fun pick(text: String) {
        val list = dialogList()
        val i = dialogItems().indexOf(text).takeIf { it >= 0 } ?: error("no «$text» in ${dialogItems()}")
        list.performItemClick(list.adapter.getView(i, null, list), i, list.adapter.getItemId(i))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Presses a button of the newest dialog (DialogInterface.BUTTON_*). */
    fun press(which: Int) {
        val d = dialog()
        ((d as? android.app.AlertDialog)?.getButton(which) ?: (d as androidx.appcompat.app.AlertDialog).getButton(which))
            .performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Picks the item with this title in the newest PopupMenu. */
    fun menu(title: String) {
        val popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu() ?: error("no popup menu")
        val items = (0 until popup.menu.size()).map { popup.menu.getItem(it) }
        val item = items.firstOrNull { it.title == title } ?: error("no «$title» in ${items.map { it.title }}")
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The text fields under a view (e.g. of a dialog's form), in layout order. */
    fun fields(root: View): List<EditText> = views(root, EditText::class.java)

    /** Every visible text under a view, in layout order. */
    fun texts(root: View): List<String> = when {
        root.visibility != View.VISIBLE -> emptyList()
        root is TextView -> listOfNotNull(root.text?.toString()?.takeIf { it.isNotBlank() })
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }

    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    /** Clicks the view, under root, that shows this text (or its nearest clickable parent). */
    fun tap(root: View, text: String) {
        var v: View = find(root, text) ?: error("no «$text» in ${texts(root)}")
        while (!v.isClickable && v.parent is View) v = v.parent as View
        v.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun find(root: View, text: String): View? = when {
        root.visibility != View.VISIBLE -> null
        root is TextView && root.text?.toString()?.contains(text) == true -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), text) }
        else -> null
    }
}

val Notification.title: String? get() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
val Notification.text: String? get() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
