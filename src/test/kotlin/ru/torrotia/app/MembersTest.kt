/*
 * Tests the members screen of a community, opened from the home screen's community menu. An owner
 * handles join requests, mutes, roles, kicks, bans and ownership transfer, and opens a private
 * chat or a profile from a row. Each action clicks a row's action button and then picks dialog
 * items in order; the test waits for the row's role text to change and checks the result on the
 * server through the API. role() turns a missing row into null, so a kicked, banned or rejected
 * person is detected by the absence of their row.
 */
package ru.torrotia.app

import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.torrotia.app.net.CreateCommunityRequest
import ru.torrotia.app.net.MuteRequest
import ru.torrotia.app.net.ProfileRequest
import ru.torrotia.app.net.UpdateCommunityRequest
import ru.torrotia.app.net.apiError

/** The members screen and another user's card. */
class MembersTest : AppTest() {

    /**
     * Opens the screen the way a user does, through the home list's community menu, and returns
     * the activity started from home.
     */
    private fun members(title: String): MembersActivity {
        val main = home()
        communityMenu(main, title, "Участники")
        return next<MembersActivity>(main)
    }

    /**
     * Looks only at the list's direct children and skips children without a name view; first()
     * throws when no row matches, which role() relies on.
     */
    private fun row(screen: MembersActivity, name: String): View {
        val list = screen.findViewById<LinearLayout>(R.id.list)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView?>(R.id.name)?.text?.toString() == name }
    }

    /**
     * Null when no row has this name; otherwise the role label, for example "участник · мьют" for
     * a muted member.
     */
    private fun role(screen: MembersActivity, name: String) =
        runCatching { row(screen, name).findViewById<TextView>(R.id.role).text.toString() }.getOrNull()

    /**
     * The choices are picked one after another, so a nested menu such as a role change takes two
     * of them.
     */
    private fun act(screen: MembersActivity, name: String, vararg choices: String) {
        row(screen, name).findViewById<View>(R.id.action).performClick()
        choices.forEach { pick(it) }
    }

    @Test
    fun requestsMuteRoleKickAndWrite() {
        signIn()
        val title = uniq("Сад")
        val c = api { createCommunity(CreateCommunityRequest(title)) }.body()!!.community!!
        val bob = peer(uniq("Борис"))
        bob.call { joinCommunity(c.id) }
        // Switching to approval after the first peer joined keeps that peer a member, while the
        // second peer, who joins next, becomes a join request.
        api { updateCommunity(c.id, UpdateCommunityRequest(joinPolicy = "approve")) }
        val ann = peer(uniq("Анна"))
        ann.call { joinCommunity(c.id) }

        val screen = members(title)
        waitFor("the join requests") { "ЗАЯВКИ НА ВСТУПЛЕНИЕ" in texts(screen) }
        assertEquals(title, screen.findViewById<TextView>(R.id.title).text.toString())
        act(screen, ann.user.nickname, "Принять")
        waitFor("the approved member") { "ЗАЯВКИ НА ВСТУПЛЕНИЕ" !in texts(screen) && role(screen, ann.user.nickname) == "участник" }

        act(screen, bob.user.nickname, "Мьют на час")
        waitFor("the muted member") { role(screen, bob.user.nickname) == "участник · мьют" }
        act(screen, bob.user.nickname, "Изменить роль", "модератор")
        waitFor("the new role") { role(screen, bob.user.nickname) == "модератор · мьют" }
        act(screen, bob.user.nickname, "Исключить")
        // Kicking asks for confirmation, and the positive button gives it.
        press(BUTTON_POSITIVE)
        waitFor("the kicked member") { role(screen, bob.user.nickname) == null }
        // Only the owner and the approved member remain on the server, in that order.
        assertEquals(listOf("owner", "member"), api { members(c.id) }.body()!!.members.map { it.role })

        act(screen, ann.user.nickname, "Написать")
        val chat = started(screen)
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(ann.id, chat.getLongExtra("peer_id", 0))
        assertEquals(ann.call { conversations() }.body()!!.conversations.single().id, chat.getLongExtra("conversation_id", 0))
    }

    @Test
    fun rejectUnmuteBanAndTransfer() {
        val me = signIn()
        val title = uniq("Сквер")
        val c = api { createCommunity(CreateCommunityRequest(title, joinPolicy = "approve")) }.body()!!.community!!
        // The approve policy is set at creation, so all three peers start as requests; approving
        // two leaves the third as the only pending request.
        val (bob, ann, vera) = listOf("Борис", "Анна", "Вера").map { peer(uniq(it)).also { p -> p.call { joinCommunity(c.id) } } }
        for (p in listOf(bob, ann)) api { approve(c.id, p.id) }
        // The mute gives the "Снять мьют" action something to undo.
        api { mute(c.id, bob.id, MuteRequest(60)) }

        val screen = members(title)
        waitFor("the join request") { "ЗАЯВКИ НА ВСТУПЛЕНИЕ" in texts(screen) }
        act(screen, vera.user.nickname, "Отклонить")
        waitFor("the rejected request") { "ЗАЯВКИ НА ВСТУПЛЕНИЕ" !in texts(screen) && role(screen, vera.user.nickname) == null }
        act(screen, bob.user.nickname, "Снять мьют")
        waitFor("the unmuted member") { role(screen, bob.user.nickname) == "участник" }
        act(screen, bob.user.nickname, "Закрыть доступ")
        press(BUTTON_POSITIVE)
        waitFor("the banned member") { role(screen, bob.user.nickname) == null }
        // The banned peer's attempt to rejoin is refused with this error text.
        assertEquals("Доступ закрыт", bob.call { joinCommunity(c.id) }.let { apiError(it) })

        act(screen, ann.user.nickname, "Передать владение")
        press(BUTTON_POSITIVE)
        // Only the prefix of the former owner's role is compared, since the label may carry more
        // after it.
        waitFor("the new owner") { role(screen, ann.user.nickname) == "владелец" && role(screen, me.nickname)?.startsWith("администратор") == true }
        row(screen, ann.user.nickname).findViewById<View>(R.id.action).performClick()
        // The peer now owns the community, so the action menu on that row offers only the chat
        // action.
        assertEquals(listOf("Написать"), dialogItems())
        assertEquals(listOf(ann.id to "owner", me.id to "admin"), api { members(c.id) }.body()!!.members.map { it.id to it.role })
        // The rejected request leaves nothing pending on the server.
        assertTrue(api { members(c.id, "pending") }.body()!!.members.isEmpty())
    }

    @Test
    fun cardFromNameWritesAndOwnNameOpensProfile() {
        val me = signIn()
        val title = uniq("Двор")
        val c = api { createCommunity(CreateCommunityRequest(title)) }.body()!!.community!!
        val ann = peer(uniq("Анна"))
        // The bio set here is the text the test waits for to know the card has loaded.
        ann.call { updateProfile(ProfileRequest(ann.user.nickname, "Пеку пироги")) }
        ann.call { joinCommunity(c.id) }

        val screen = members(title)
        waitFor("the members") { role(screen, ann.user.nickname) != null }
        // Tapping the name opens a card dialog rather than the action menu; the card's positive
        // button then starts the private chat.
        row(screen, ann.user.nickname).findViewById<View>(R.id.name).performClick()
        waitFor("the card") { "Пеку пироги" in texts(dialogView()) }
        assertTrue(texts(dialogView()).containsAll(listOf(ann.user.nickname, "ОБЩИЕ СООБЩЕСТВА", "${c.icon} $title")))
        press(BUTTON_POSITIVE)
        val chat = started(screen)
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(ann.id, chat.getLongExtra("peer_id", 0))
        assertEquals(ann.call { conversations() }.body()!!.conversations.single().id, chat.getLongExtra("conversation_id", 0))

        // On the user's own row the avatar opens the profile screen instead of a card.
        row(screen, me.nickname).findViewById<View>(R.id.avatar).performClick()
        assertEquals(ProfileActivity::class.java.name, started(screen).component!!.className)
    }
}
