/*
 * Shows communities, sections, conversations, people, found messages, dividers and hints as rows
 * of one scrolling list, taking a prepared list of HomeRow values and drawing each with a matching
 * view holder. Each row's kind picks a numeric view type, the view type picks which layout and
 * holder class to create, and binding casts the holder back by the row's kind, so those three
 * mappings must stay in agreement. Taps never act here: each holder passes its row's object to one
 * of the callbacks given to the constructor, and people and found messages default to doing
 * nothing.
 */
package ru.torrotia.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ru.torrotia.app.databinding.ItemCommunityBinding
import ru.torrotia.app.databinding.ItemConversationBinding
import ru.torrotia.app.databinding.ItemHintBinding
import ru.torrotia.app.databinding.ItemSectionBinding
import ru.torrotia.app.databinding.ItemUserSelectBinding
import ru.torrotia.app.net.CommunityDto
import ru.torrotia.app.net.ConversationDto
import ru.torrotia.app.net.MessageDto
import ru.torrotia.app.net.SectionDto
import ru.torrotia.app.net.UserDto

/**
 * Главный список: сообщества, разделы, диалоги, люди, найденные сообщения,
 * заголовки и подсказки - в одном RecyclerView.
 */
class HomeAdapter(
    private val onSection: (CommunityDto, SectionDto) -> Unit,
    private val onCommunityMenu: (CommunityDto) -> Unit,
    private val onConversation: (ConversationDto) -> Unit,
    private val onPerson: (UserDto) -> Unit = {},
    private val onFound: (MessageDto) -> Unit = {}
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // The single source for count, view type and binding; only submit replaces it, always as a
    // whole list.
    private var rows: List<HomeRow> = emptyList()

    fun submit(newRows: List<HomeRow>) {
        rows = newRows
        // Tells the list that everything changed, so every visible row is rebound even when only
        // one row differs.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = rows.size

    // Because this when has no else branch, it compiles only while it covers every HomeRow kind,
    // so adding a kind forces a change here.
    override fun getItemViewType(position: Int): Int = when (rows[position]) {
        is HomeRow.CommunityHeader -> TYPE_COMMUNITY
        is HomeRow.Section -> TYPE_SECTION
        is HomeRow.Conversation -> TYPE_CONVERSATION
        is HomeRow.Person -> TYPE_PERSON
        is HomeRow.Found -> TYPE_FOUND
        is HomeRow.Divider -> TYPE_DIVIDER
        is HomeRow.Hint -> TYPE_HINT
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Divider (4) and Hint (5) both land in the else branch and share HintVh, as would any
        // unknown type.
        return when (viewType) {
            TYPE_COMMUNITY -> CommunityVh(ItemCommunityBinding.inflate(inflater, parent, false))
            TYPE_SECTION -> SectionVh(ItemSectionBinding.inflate(inflater, parent, false))
            TYPE_CONVERSATION -> ConversationVh(ItemConversationBinding.inflate(inflater, parent, false))
            TYPE_PERSON -> PersonVh(ItemUserSelectBinding.inflate(inflater, parent, false))
            // найденное сообщение использует ту же разметку, что и раздел
            TYPE_FOUND -> FoundVh(ItemSectionBinding.inflate(inflater, parent, false))
            else -> HintVh(ItemHintBinding.inflate(inflater, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts hold only because a row at a position always got its holder from the view type
        // that getItemViewType chose for the same kind; changing one mapping without the other
        // throws ClassCastException.
        when (val row = rows[position]) {
            is HomeRow.CommunityHeader -> (holder as CommunityVh).bind(row.community)
            is HomeRow.Section -> (holder as SectionVh).bind(row.community, row.section)
            is HomeRow.Conversation -> (holder as ConversationVh).bind(row.conversation)
            is HomeRow.Person -> (holder as PersonVh).bind(row.user)
            is HomeRow.Found -> (holder as FoundVh).bind(row.message)
            is HomeRow.Divider -> (holder as HintVh).bindDivider(row.title)
            is HomeRow.Hint -> (holder as HintVh).bindHint(row.text)
        }
    }

    inner class PersonVh(private val v: ItemUserSelectBinding) : RecyclerView.ViewHolder(v.root) {
        fun bind(u: UserDto) {
            val display = Contacts.display(v.root.context, u.id, u.nickname)
            AvatarPicker.bind(v.avatar, display, u.avatar)
            v.nick.text = display
            // The shared layout's check mark is always hidden in this list.
            v.check.visibility = View.GONE
            v.root.setOnClickListener { onPerson(u) }
        }
    }

    inner class FoundVh(private val v: ItemSectionBinding) : RecyclerView.ViewHolder(v.root) {
        fun bind(m: MessageDto) {
            // заголовок: "сообщество · раздел", а без раздела - отправитель
            val place = if (m.sectionTitle.isNotBlank())
                "${m.communityTitle} · ${m.sectionTitle}"
            else Contacts.display(v.root.context, m.senderId, m.sender)
            v.icon.text = m.sectionIcon.ifBlank { "✉" }
            v.title.text = place
            v.preview.text = m.body
            // Found messages carry no unread count, so the section layout's badge is always
            // hidden.
            v.badge.visibility = View.GONE
            v.root.setOnClickListener { onFound(m) }
        }
    }

    inner class CommunityVh(private val v: ItemCommunityBinding) : RecyclerView.ViewHolder(v.root) {
        fun bind(c: CommunityDto) {
            v.icon.text = c.icon
            v.title.text = c.title
            // For example, 12 members, role "admin" and notifications "off" give "12 участников ·
            // администратор · уведомления выключены"; role "member" adds nothing.
            v.subtitle.text = buildString {
                append("${c.membersCount} участников")
                if (c.myRole != "member") append(" · ${roleName(c.myRole)}")
                if (c.notifyMode == "off") append(" · уведомления выключены")
            }
            // The menu button and the whole row both open the same community menu.
            v.menu.setOnClickListener { onCommunityMenu(c) }
            v.root.setOnClickListener { onCommunityMenu(c) }
        }
    }

    inner class SectionVh(private val v: ItemSectionBinding) : RecyclerView.ViewHolder(v.root) {
        fun bind(c: CommunityDto, s: SectionDto) {
            v.icon.text = s.icon
            v.title.text = s.title
            // A last message with a blank body shows the sender followed by the word for
            // attachment; no last message at all falls back by section kind.
            v.preview.text = s.lastMessage?.let {
                if (it.body.isNotBlank()) "${it.sender}: ${it.body}" else "${it.sender}: вложение"
            } ?: if (s.kind == "announce") "только объявления" else "нет сообщений"
            // Visibility is set on every bind, so a reused holder never keeps an earlier row's
            // badge; unread 150 shows "99+", unread 7 shows "7".
            v.badge.visibility = if (s.unread > 0) View.VISIBLE else View.GONE
            v.badge.text = if (s.unread > 99) "99+" else "${s.unread}"
            v.root.setOnClickListener { onSection(c, s) }
        }
    }

    inner class ConversationVh(private val v: ItemConversationBinding) : RecyclerView.ViewHolder(v.root) {
        fun bind(conv: ConversationDto) {
            // The fallback covers a missing peer.
            val display = conv.peer?.let { Contacts.display(v.root.context, it.id, it.nickname) } ?: "Собеседник"
            // With no peer the avatar gets a null image and only the fallback name.
            AvatarPicker.bind(v.avatar, display, conv.peer?.avatar)
            v.name.text = display
            v.preview.text = conv.lastMessage?.let {
                if (it.body.isNotBlank()) it.body else "вложение"
            }.orEmpty()
            v.time.text = shortTime(conv.updatedAt)
            v.badge.visibility = if (conv.unread > 0) View.VISIBLE else View.GONE
            // Unlike sections, this count is not capped, so 150 unread shows "150".
            v.badge.text = "${conv.unread}"
            // The dot appears only when the peer exists and reports online as true.
            v.dot.visibility = if (conv.peer?.online == true) View.VISIBLE else View.GONE
            v.root.setOnClickListener { onConversation(conv) }
        }
    }

    inner class HintVh(private val v: ItemHintBinding) : RecyclerView.ViewHolder(v.root) {
        fun bindHint(text: String) {
            v.text.text = text
            // Each bind sets its own text size, so one layout serves both kinds: hints at 13,
            // dividers at 11 in uppercase.
            v.text.textSize = 13f
        }
        fun bindDivider(title: String) {
            v.text.text = title.uppercase()
            v.text.textSize = 11f
        }
    }

    // Only called for roles other than "member"; an unrecognised role yields an empty name.
    private fun roleName(role: String) = when (role) {
        "owner" -> "владелец"
        "admin" -> "администратор"
        "moderator" -> "модератор"
        else -> ""
    }

    // The values only need to be distinct from one another; they are never shown or saved.
    companion object {
        private const val TYPE_COMMUNITY = 1
        private const val TYPE_SECTION = 2
        private const val TYPE_CONVERSATION = 3
        private const val TYPE_DIVIDER = 4
        private const val TYPE_HINT = 5
        private const val TYPE_PERSON = 6
        private const val TYPE_FOUND = 7
    }
}
