package ru.torrotia.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import ru.torrotia.app.net.Api
import ru.torrotia.app.net.ApiService

/** Steps of the home-screen tests: the app's own Api, the ☰ and community menus, dialog forms. */

fun <T> api(block: suspend ApiService.() -> T): T = runBlocking { Api.service.block() }

/** A name no other test of the run (the stand-in is shared) has used. */
fun uniq(name: String) = "$name ${System.nanoTime() / 1000 % 1_000_000}"

/** The home list, started and loaded. */
fun AppTest.home(): MainActivity = launch<MainActivity>().also { main ->
    waitFor("the home list") {
        !main.findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing &&
            main.findViewById<RecyclerView>(R.id.list).childCount > 0
    }
}

/** Taps ☰ and the menu item whose title starts with [item]. */
fun mainMenu(main: MainActivity, item: String) {
    main.findViewById<View>(R.id.menuBtn).performClick()
    val popup = ShadowPopupMenu.getLatestPopupMenu()
    val entry = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title.toString().startsWith(item) }
    shadowOf(popup).onMenuItemClickListener.onMenuItemClick(entry)
    shadowOf(Looper.getMainLooper()).idle()
}

/** Taps a community on the home list and picks [action] in its menu. */
fun AppTest.communityMenu(main: MainActivity, title: String, action: String) {
    tap(main.findViewById(R.id.list), title)
    pick(action)
}

fun AppTest.dialogView(): View = dialog().window!!.decorView

fun <T : View> views(root: View, cls: Class<T>): List<T> =
    (if (cls.isInstance(root)) listOf(cls.cast(root)) else emptyList()) +
        ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it), cls) } } ?: emptyList())

/** The text field under root whose hint or text is [label]. */
fun field(root: View, label: String): EditText =
    views(root, EditText::class.java).first { it.hint?.toString() == label || it.text.toString() == label }
