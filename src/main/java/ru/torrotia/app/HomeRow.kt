/*
 * Models each row kind of a home list as a sealed hierarchy, so a when over a row must cover every
 * case.
 */
package ru.torrotia.app

import ru.torrotia.app.net.CommunityDto
import ru.torrotia.app.net.ConversationDto
import ru.torrotia.app.net.MessageDto
import ru.torrotia.app.net.SectionDto
import ru.torrotia.app.net.UserDto

/** Строка домашнего списка: разделитель/подсказка, диалог, сообщество-заголовок или раздел. */
sealed class HomeRow {
    data class Divider(val title: String) : HomeRow()
    data class Hint(val text: String) : HomeRow()
    data class Conversation(val conversation: ConversationDto) : HomeRow()
    data class Person(val user: UserDto) : HomeRow()
    /** Найденное сообщение. */
    data class Found(val message: MessageDto) : HomeRow()
    data class CommunityHeader(val community: CommunityDto) : HomeRow()
    /**
     * Keeps its owning community with the section, so the row can be used without the preceding
     * header row.
     */
    data class Section(val community: CommunityDto, val section: SectionDto) : HomeRow()
}
