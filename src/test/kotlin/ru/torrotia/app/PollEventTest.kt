/*
 * Tests polls and events created from a section chat's menu, with the signed-in user in a
 * community a peer set up. newItem() opens the chat menu, fills the dialog's fields in order from
 * its values and presses the positive button; because zip stops at the shorter list, fewer values
 * leave the later fields empty. Votes and answers made on screen are checked both in the shown
 * texts and in the peer's view of the section's messages.
 */
package ru.torrotia.app

import android.content.DialogInterface
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.torrotia.app.net.PollVoteRequest

/** Polls and events from the chat menu of a section. */
class PollEventTest : ChatScreens() {

    @Test
    fun pollCreateVoteClose() {
        signIn("Анна")
        val petr = peer("Пётр")
        val (_, sid) = community(petr)
        val chat = openFromHome("Общий")
        waitFor("the chat") { chat.findViewById<View>(R.id.composerBar).isShown }

        newItem(chat, "Новый опрос", "Когда собираемся?", "Суббота")
        // A single option is refused; the second try shows that an empty line between options is
        // accepted.
        assertEquals("Нужен вопрос и минимум два варианта", toast())
        newItem(chat, "Новый опрос", "Когда собираемся?", "Суббота\n\nВоскресенье")
        waitFor("the poll") { shown(chat).contains("○ Воскресенье — 0 (0%)") }

        val pollId = chat.adapter.items().last().poll!!.id
        // The peer votes for the first option through the API, so after the user's tap on the
        // other option each has 1 of 2 votes, which is 50%.
        petr.call { votePoll(pollId, PollVoteRequest(messages(petr, sid).last().poll!!.options[0].id)) }
        tap(chat.findViewById(R.id.list), "○ Воскресенье")
        waitFor("my vote") { shown(chat).contains("◉ Воскресенье — 1 (50%)") && shown(chat).contains("2 голосов") }

        row(chat, "Когда собираемся?").findViewById<View>(R.id.actionsLink).performClick()
        pick("Закрыть опрос")
        waitFor("closed") { shown(chat).contains("2 голосов · опрос закрыт") }
        assertTrue(messages(petr, sid).last().poll!!.isClosed)
        // Tapping an option of a closed poll changes nothing: the counts stay 1 and 1.
        tap(chat.findViewById(R.id.list), "○ Суббота")
        settle(300)
        assertEquals(listOf(1, 1), messages(petr, sid).last().poll!!.options.map { it.votes })
    }

    @Test
    fun eventCreateAndRsvp() {
        signIn("Анна")
        val petr = peer("Пётр")
        val (_, sid) = community(petr)
        val chat = openFromHome("Общий")
        waitFor("the chat") { chat.findViewById<View>(R.id.composerBar).isShown }

        newItem(chat, "Новое событие", "Субботник", "в субботу", "У детской площадки")
        // A free-form date is refused. "5.9.2026 10:00" without leading zeros is accepted and
        // shown as "05.09.26 10:00".
        assertEquals("Укажите название и дату в виде 05.09.2026 10:00", toast())
        newItem(chat, "Новое событие", "Субботник", "5.9.2026 10:00", "У детской площадки", "Грабли дадут")
        waitFor("the event") { shown(chat).contains("📅 Субботник") }
        assertTrue(shown(chat).containsAll(listOf("05.09.26 10:00 · У детской площадки", "Грабли дадут")))

        tap(chat.findViewById(R.id.list), "Пойду · 0")
        waitFor("my answer") { shown(chat).contains("Пойду · 1") }
        tap(chat.findViewById(R.id.list), "Может · 0")
        // Choosing another answer moves the user's one answer: "yes" goes back to 0 and "maybe"
        // goes to 1.
        waitFor("answer changed") { shown(chat).contains("Может · 1") && shown(chat).contains("Пойду · 0") }
        assertEquals(mapOf("yes" to 0, "maybe" to 1, "no" to 0), messages(petr, sid).last().event!!.counts)
    }

    /** The chat menu item, its form filled in order, then the positive button. */
    private fun newItem(chat: ChatActivity, item: String, vararg values: String) {
        chat.findViewById<View>(R.id.menu).performClick()
        menu(item)
        fields(dialog().window!!.decorView).zip(values).forEach { (field, v) -> field.setText(v) }
        press(DialogInterface.BUTTON_POSITIVE)
    }
}
