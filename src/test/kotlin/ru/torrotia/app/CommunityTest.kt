package ru.torrotia.app

import android.content.ClipboardManager
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.torrotia.app.net.CreateCommunityRequest
import ru.torrotia.app.net.CreateInviteRequest
import ru.torrotia.app.net.Session
import ru.torrotia.app.net.SocketBus
import ru.torrotia.app.net.UpdateCommunityRequest

/** Create a community, its settings and menu, invite links, the catalog. */
class CommunityTest : AppTest() {

    private fun create(title: String) = api { createCommunity(CreateCommunityRequest(title)) }.body()!!.community!!

    @Test
    fun createFromMenuThenInviteDialog() {
        signIn()
        val main = home()
        mainMenu(main, "Новое сообщество")
        press(BUTTON_POSITIVE)
        waitToast("Укажите название")

        mainMenu(main, "Новое сообщество")
        val form = dialogView()
        val title = uniq("Двор на Ленина")
        field(form, "Например, «Двор на Ленина»").setText(title)
        field(form, "О чём это сообщество").setText("Соседи")
        tap(form, "🎮")
        tap(form, "Показывать в публичном каталоге")
        views(form, Spinner::class.java).single().setSelection(1)
        press(BUTTON_POSITIVE)

        waitFor("the invite dialog") { texts(dialogView()).any { "/i/" in it } }
        val c = api { communities() }.body()!!.communities.single()
        assertEquals(listOf(title, "Соседи", "🎮", true, "approve", "owner"),
            listOf(c.title, c.description, c.icon, c.isPublic, c.joinPolicy, c.myRole))
        val url = api { invites(c.id) }.body()!!.invites.single().url
        assertTrue(texts(dialogView()).any { url in it })
        assertTrue(title in texts(main))
    }

    @Test
    fun settingsNewSectionAndNotifications() {
        signIn()
        val title = uniq("Клуб")
        val c = create(title)
        val main = home()
        communityMenu(main, title, "Настройки сообщества")
        val renamed = uniq("Шахматный клуб")
        field(dialogView(), title).setText(renamed)
        tap(dialogView(), "Показывать в публичном каталоге")
        views(dialogView(), Spinner::class.java).let { it[0].setSelection(2); it[1].setSelection(1) }
        press(BUTTON_POSITIVE)
        waitFor("the renamed community") { renamed in texts(main) }
        api { community(c.id) }.body()!!.community!!.let {
            assertEquals(listOf(renamed, true, "invite", "admins"), listOf(it.title, it.isPublic, it.joinPolicy, it.invitePolicy))
        }

        communityMenu(main, renamed, "Новый раздел")
        field(dialogView(), "Например, «Объявления»").setText("Новости")
        views(dialogView(), Spinner::class.java).single().setSelection(1)
        press(BUTTON_POSITIVE)
        waitFor("the new section") { "Новости" in texts(main) }
        assertTrue("только объявления" in texts(main))
        assertEquals("announce", api { community(c.id) }.body()!!.community!!.sections.single { it.title == "Новости" }.kind)

        communityMenu(main, renamed, "Уведомления")
        pick("Выключены")
        waitFor("notifications off") { texts(main).any { it.endsWith("уведомления выключены") } }
        assertEquals("off", api { community(c.id) }.body()!!.community!!.notifyMode)
    }

    @Test
    fun memberLeavesOwnerDeletes() {
        signIn()
        val bob = peer("Борис")
        val theirs = bob.call { createCommunity(CreateCommunityRequest(uniq("Чужое"))) }.body()!!.community!!
        api { joinCommunity(theirs.id) }
        val mine = create(uniq("Своё"))
        val main = home()

        bob.call { updateCommunity(theirs.id, UpdateCommunityRequest(invitePolicy = "admins")) }
        tap(main.findViewById(R.id.list), theirs.title)
        assertEquals(listOf("Участники", "Пригласить", "Уведомления", "Выйти из сообщества"), dialogItems())
        pick("Пригласить")
        waitToast("приглашать может администратор")
        tap(main.findViewById(R.id.list), theirs.title)
        pick("Выйти из сообщества")
        press(BUTTON_POSITIVE)
        waitFor("the community left") { theirs.title !in texts(main) }
        assertEquals(listOf(bob.id), bob.call { members(theirs.id) }.body()!!.members.map { it.id })

        tap(main.findViewById(R.id.list), mine.title)
        assertEquals("Удалить сообщество", dialogItems().last())
        pick("Удалить сообщество")
        press(BUTTON_POSITIVE)
        waitFor("the community deleted") { mine.title !in texts(main) }
        assertEquals(404, api { community(mine.id) }.code())
    }

    @Test
    fun inviteLinkShownCopiedSharedAndReused() {
        signIn()
        val title = uniq("Дача")
        val c = create(title)
        val main = home()
        communityMenu(main, title, "Пригласить")
        waitFor("the invite dialog") { texts(dialogView()).any { "/i/" in it } }
        val url = api { invites(c.id) }.body()!!.invites.single().url
        assertTrue(texts(dialogView()).any { url in it })
        press(BUTTON_NEUTRAL)
        waitToast("Ссылка скопирована")
        assertEquals(url, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())

        val first = dialog()
        communityMenu(main, title, "Пригласить")
        waitFor("the invite dialog again") { dialog() !== first && texts(dialogView()).any { url in it } }
        press(BUTTON_POSITIVE)
        val share = started(main)
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertTrue(share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains(url))
        assertEquals(1, api { invites(c.id) }.body()!!.invites.size)
    }

    @Test
    fun linkJoinsAfterSignInOrAtOnce() {
        val bob = peer("Борис")
        fun community(policy: String = "open") = bob.call { createCommunity(CreateCommunityRequest(uniq("Соседи"), joinPolicy = policy)) }.body()!!.community!!
        fun link(id: Long) = Intent(Intent.ACTION_VIEW,
            Uri.parse("https://chat.example/i/" + bob.call { createInvite(id, CreateInviteRequest()) }.body()!!.invite!!.code))
        val later = community()
        val laterLink = link(later.id)
        assertEquals(InviteActivity::class.java.name, app.packageManager.resolveActivity(laterLink, 0)!!.activityInfo.name)

        val login = next<LoginActivity>(launch<InviteActivity>(laterLink))
        val main = signInByScreens(login, email("late"), "Опоздавший")
        waitToast("Вы в сообществе «${later.title}»")
        waitFor("the joined community") { later.title in texts(main) }

        next<MainActivity>(launch<InviteActivity>(Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.example/i/nope"))))
        waitToast("Приглашение недействительно")

        val now = community()
        next<MainActivity>(launch<InviteActivity>(link(now.id)))
        waitToast("Вы в сообществе «${now.title}»")
        for (c in listOf(later, now)) assertTrue(Session.meId in bob.call { members(c.id) }.body()!!.members.map { it.id })

        val asked = community("approve")
        val invite = launch<InviteActivity>(link(asked.id))
        waitFor("the pending dialog") { "Заявка отправлена — ждём одобрения" in texts(dialogView()) }
        press(BUTTON_POSITIVE)
        next<MainActivity>(invite)
        assertEquals(listOf(Session.meId), bob.call { members(asked.id, "pending") }.body()!!.members.map { it.id })
    }

    @Test
    fun catalogFindsPublicAndJoinsOrAsks() {
        val bob = peer("Борис")
        val tag = uniq("Клуб")
        val made = listOf(Triple("открытый", true, "open"), Triple("тайный", false, "open"), Triple("по заявке", true, "approve"), Triple("по приглашению", true, "invite"))
            .map { (suffix, public, policy) -> bob.call { createCommunity(CreateCommunityRequest("$tag $suffix", "Для всех", isPublic = public, joinPolicy = policy)) }.body()!!.community!! }
        val me = signIn()
        val main = home()
        fun catalog(q: String): CatalogActivity {
            mainMenu(main, "Каталог сообществ")
            return next<CatalogActivity>(main).also { it.findViewById<EditText>(R.id.search).setText(q) }
        }
        val cat = catalog(uniq("Нет такого"))
        waitFor("an empty catalog") { cat.findViewById<View>(R.id.empty).visibility == View.VISIBLE }
        cat.findViewById<EditText>(R.id.search).setText(tag)
        waitFor("the found communities") { "$tag открытый" in texts(cat) }
        assertTrue("$tag по заявке" in texts(cat))
        assertFalse("$tag тайный" in texts(cat))
        assertTrue("Для всех · 1 участников" in texts(cat))
        tap(cat.findViewById(R.id.list), "$tag открытый")
        waitToast("Вы в сообществе «$tag открытый»")
        assertTrue(cat.isFinishing)

        val again = catalog(tag)
        waitFor("the found communities") { "$tag по приглашению" in texts(again) }
        tap(again.findViewById(R.id.list), "$tag по приглашению")
        waitToast("Вступить можно только по приглашению")
        assertFalse(again.isFinishing)
        waitFor("the found communities") { "$tag по заявке" in texts(again) }
        tap(again.findViewById(R.id.list), "$tag по заявке")
        waitToast("Заявка отправлена — ждём одобрения")

        val back = home()
        assertTrue(texts(back).containsAll(listOf("$tag открытый", "Общий", "$tag по заявке")))
        back.findViewById<RecyclerView>(R.id.list).scrollToPosition(3)
        waitFor("the pending hint") { "Заявка отправлена — ждём одобрения" in texts(back) }
        waitFor("the socket") { SocketBus.getSocket()?.connected() == true }
        bob.call { approve(made[2].id, me.id) }
        waitFor("the approved community") { "Заявка отправлена — ждём одобрения" !in texts(back) && texts(back).count { it == "Общий" } == 2 }
    }
}
