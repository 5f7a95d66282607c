/*
 * Holds a chat's messages in memory and draws each MessageDto as one ItemMessageBinding row of a
 * RecyclerView. The mutators edit the list and fire the matching notify call, so only the rows
 * they touch rebind. bind then rebuilds the whole row from the message and hands attachments,
 * reactions, poll and event to helper binders. Taps change no data here; they go out through the
 * constructor callbacks. playingAudioId is shared state read during bind, so it changes only
 * through setPlayingAudio, which also rebinds the affected rows.
 */
package ru.torrotia.app

import android.graphics.Typeface
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import ru.torrotia.app.databinding.ItemMessageBinding
import ru.torrotia.app.net.AttachmentDto
import ru.torrotia.app.net.MessageDto
import ru.torrotia.app.net.PollDto
import ru.torrotia.app.net.Session
import ru.torrotia.app.net.absUrl

/** Адаптер сообщений: действия передаются наружу через колбэки. */
class MessageAdapter(
    private val onAttachment: (MessageDto, AttachmentDto) -> Unit,
    private val onProfile: (senderId: Long) -> Unit,
    private val onReply: (MessageDto) -> Unit,
    private val onActions: (MessageDto) -> Unit,
    private val onReact: (MessageDto) -> Unit,
    private val onToggleReaction: (MessageDto, String) -> Unit,
    private val onVote: (PollDto, Long) -> Unit,
    private val onRsvp: (MessageDto, String) -> Unit,
) : RecyclerView.Adapter<MessageAdapter.Vh>() {

    /**
     * Rows in display order: prepend adds to the front and add to the back. An id of 0 counts as
     * no id, so add, confirm, oldestId and newestId never match or return it.
     */
    private val items = mutableListOf<MessageDto>()

    /** id аудио-сообщения, которое играет сейчас (показывает «паузу») */
    var playingAudioId: Long = 0L
        /**
         * The setter is private so every change goes through setPlayingAudio, which also rebinds
         * the old and new rows.
         */
        private set

    fun submit(list: List<MessageDto>) {
        // The caller's list is copied into items, and notifyDataSetChanged rebinds every visible
        // row.
        items.clear(); items.addAll(list); notifyDataSetChanged()
    }

    /** добавить/заменить одно сообщение */
    fun add(msg: MessageDto) {
        // Rows with id 0 are never matched, so a message with id 0 is always appended, even if
        // another id-0 row exists.
        val idx = items.indexOfFirst { it.id != 0L && it.id == msg.id }
        if (idx >= 0) { items[idx] = msg; notifyItemChanged(idx) }
        else { items += msg; notifyItemInserted(items.size - 1) }
    }

    /** вставить список в начало */
    fun prepend(list: List<MessageDto>) {
        // Existing rows shift down by list.size, and notifyItemRangeInserted(0, n) reports exactly
        // that shift to RecyclerView.
        items.addAll(0, list); notifyItemRangeInserted(0, list.size)
    }

    /** подставить реальное id вместо временного */
    fun confirm(tempId: String, msg: MessageDto) {
        // An empty tempId on a row never matches, so rows without a tempId cannot be replaced
        // here.
        val idx = items.indexOfFirst { it.tempId.isNotEmpty() && it.tempId == tempId }
        if (idx < 0) return
        val dupe = items.indexOfFirst { it.id != 0L && it.id == msg.id }
        // If the real message already has its own row, the temp row is dropped so each id shows
        // once. Example: items [A(id 5), T(tempId "x")] and msg has id 5, so dupe = 0 and idx = 1,
        // and T is removed.
        if (dupe >= 0 && dupe != idx) { items.removeAt(idx); notifyItemRemoved(idx) }
        else { items[idx] = msg; notifyItemChanged(idx) }
    }

    /**
     * Returns false when no row has msg.id, so the caller knows nothing was changed.
     */
    fun update(msg: MessageDto): Boolean {
        val idx = items.indexOfFirst { it.id == msg.id }
        if (idx < 0) return false
        items[idx] = msg; notifyItemChanged(idx); return true
    }

    fun remove(messageId: Long) {
        val idx = items.indexOfFirst { it.id == messageId }
        if (idx >= 0) { items.removeAt(idx); notifyItemRemoved(idx) }
    }

    /** пометить/снять аудио-сообщение, которое сейчас играет */
    fun setPlayingAudio(id: Long) {
        val old = playingAudioId
        playingAudioId = id
        // Both rows must rebind: the old one to show ▶ again and the new one to show ⏸. Zero is
        // filtered out, so setPlayingAudio(0) refreshes only the row that was playing.
        for (mid in listOf(old, id).filter { it != 0L }) {
            val i = items.indexOfFirst { it.id == mid }
            if (i >= 0) notifyItemChanged(i)
        }
    }

    /**
     * This is the live backing list typed as read-only, not a copy, so it changes with later
     * edits.
     */
    fun items(): List<MessageDto> = items

    /**
     * Returns 0 when there are no rows or every row has id 0.
     */
    fun oldestId(): Long = items.firstOrNull { it.id != 0L }?.id ?: 0L
    fun newestId(): Long = items.lastOrNull { it.id != 0L }?.id ?: 0L

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Vh =
        Vh(ItemMessageBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Vh, position: Int) = holder.bind(items[position])

    /**
     * It is an inner class so bind can read playingAudioId and the adapter's callbacks.
     */
    inner class Vh(private val b: ItemMessageBinding) : RecyclerView.ViewHolder(b.root) {
        // Holders are recycled, so every view state is set on each bind. Anything left unset would
        // keep the previous message's content.
        fun bind(m: MessageDto) {
            val ctx = b.root.context
            val mine = m.senderId == Session.meId

            b.row.gravity = if (mine) Gravity.END else Gravity.START
            b.bubble.setBackgroundResource(if (mine) R.drawable.bubble_out else R.drawable.bubble_in)

            // отправитель (имя через Контакты), аватар; тап → профиль собеседника
            b.senderName.visibility = View.VISIBLE
            // For own messages the label is fixed and the nick and avatar come from Session
            // instead of the message fields.
            b.senderName.text = if (mine) "Вы" else Contacts.display(ctx, m.senderId, m.sender)
            b.senderName.setOnClickListener { onProfile(m.senderId) }
            AvatarPicker.bind(b.avatar,
                    if (mine) Session.meNick else m.sender,
                    if (mine) Session.meAvatar else m.senderAvatar)
            b.avatar.setOnClickListener { onProfile(m.senderId) }
            b.pinMark.visibility = if (m.isPinned) View.VISIBLE else View.GONE

            // цитата
            if (m.replyTo != null) {
                b.replyPreview.visibility = View.VISIBLE
                b.replySender.text = m.replyTo.sender
                b.replyText.text = m.replyTo.text
            } else b.replyPreview.visibility = View.GONE

            // текст
            if (!m.body.isNullOrBlank()) {
                b.body.visibility = View.VISIBLE
                b.body.text = m.body
                // Typeface and colour are reset here because a recycled view may still hold
                // another style.
                b.body.setTypeface(null, Typeface.NORMAL)
                b.body.setTextColor(ContextCompat.getColor(ctx, R.color.text))
            } else b.body.visibility = View.GONE

            bindAttachments(m)
            bindReactions(m)
            bindPoll(m)
            bindEvent(m)

            b.time.text = messageTime(m.createdAt) + if (m.isEdited) " · изменено" else ""

            // A deleted message hides the reply, react and actions links, but the long-press on
            // the bubble still calls onActions.
            val deleted = m.isDeleted
            b.replyLink.visibility = if (deleted) View.GONE else View.VISIBLE
            b.reactLink.visibility = if (deleted) View.GONE else View.VISIBLE
            b.actionsLink.visibility = if (deleted) View.GONE else View.VISIBLE
            b.replyLink.setOnClickListener { onReply(m) }
            b.reactLink.setOnClickListener { onReact(m) }
            b.actionsLink.setOnClickListener { onActions(m) }
            b.bubble.setOnLongClickListener { onActions(m); true }
        }

        // Converts dp to pixels and truncates the result. At density 2.75, dp(8) = 22.
        private fun dp(v: Int) = (v * b.root.resources.displayMetrics.density).toInt()

        private fun bindAttachments(m: MessageDto) {
            // Deleted messages show no attachments, and a null list counts as empty.
            val atts = if (m.isDeleted) emptyList() else m.attachments ?: emptyList()
            val primary = atts.firstOrNull()
            // Every attachment view is hidden first, so a recycled row never shows an earlier
            // message's attachment.
            b.mediaWrap.visibility = View.GONE
            b.attachFile.visibility = View.GONE
            b.attachAudio.visibility = View.GONE
            b.attachMore.visibility = View.GONE
            b.ogCard.visibility = View.GONE
            primary ?: return
            when (primary.kind) {
                "image", "video" -> {
                    b.mediaWrap.visibility = View.VISIBLE
                    b.playIcon.visibility = if (primary.kind == "video") View.VISIBLE else View.GONE
                    // The thumbnail is preferred and url is used when thumb is blank. absUrl turns
                    // the path into the address Glide loads.
                    Glide.with(b.attachImage).load(absUrl(primary.thumb.ifBlank { primary.url })).into(b.attachImage)
                    b.mediaWrap.setOnClickListener { onAttachment(m, primary) }
                }
                "audio" -> {
                    b.attachAudio.visibility = View.VISIBLE
                    b.audioPlay.text = if (playingAudioId == m.id) "⏸" else "▶"
                    // Duration becomes minutes:seconds with two-digit seconds. Example: 75500 ms
                    // gives 75 s, which shows as 1:15.
                    b.audioLabel.text = if (primary.durationMs > 0) {
                        "Голосовое · ${(primary.durationMs / 1000).toInt() / 60}:" +
                            "%02d".format((primary.durationMs / 1000).toInt() % 60)
                    } else "Голосовое сообщение"
                    b.attachAudio.setOnClickListener { onAttachment(m, primary) }
                }
                else -> {
                    // Any kind other than image, video or audio is shown as a file line with its
                    // name and size.
                    b.attachFile.visibility = View.VISIBLE
                    b.attachFile.text = "📎 ${primary.name} · ${humanSize(primary.size)}"
                    b.attachFile.setOnClickListener { onAttachment(m, primary) }
                }
            }
            // Only the first primary attachment gets a full view. With 3 attachments the line says
            // 2 more, and tapping it opens atts[1].
            if (atts.size > 1) {
                b.attachMore.visibility = View.VISIBLE
                b.attachMore.text = "и ещё ${atts.size - 1} вложение(й)"
                b.attachMore.setOnClickListener { onAttachment(m, atts[1]) }
            }
        }

        private fun bindReactions(m: MessageDto) {
            val ctx = b.root.context
            val list = if (m.isDeleted) emptyList() else m.reactions ?: emptyList()
            // Returns early when there are no reactions. Otherwise the old chips are cleared,
            // because a recycled container still holds the previous row's chips.
            if (list.isEmpty()) { b.reactions.visibility = View.GONE; return }
            b.reactions.visibility = View.VISIBLE
            b.reactions.removeAllViews()
            for (r in list) {
                val chip = TextView(ctx).apply {
                    text = "${r.emoji} ${r.count}"
                    textSize = 13f
                    setPadding(dp(8), dp(2), dp(8), dp(2))
                    // The user's own reactions get the badge background and white text. A tap
                    // passes the emoji to onToggleReaction.
                    setBackgroundResource(if (r.mine) R.drawable.badge_bg else R.drawable.reaction_bg)
                    setTextColor(ContextCompat.getColor(ctx, if (r.mine) R.color.white else R.color.text))
                    setOnClickListener { onToggleReaction(m, r.emoji) }
                }
                b.reactions.addView(chip, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    .apply { marginEnd = dp(4) })
            }
        }

        private fun bindPoll(m: MessageDto) {
            val poll = m.poll
            // The poll box is hidden for a message without a poll and for a deleted message.
            if (poll == null || m.isDeleted) { b.pollBox.visibility = View.GONE; return }
            val ctx = b.root.context
            b.pollBox.visibility = View.VISIBLE
            b.pollBox.removeAllViews()
            b.pollBox.addView(TextView(ctx).apply {
                text = poll.question; textSize = 15f; setTypeface(null, Typeface.BOLD)
                setTextColor(ContextCompat.getColor(ctx, R.color.text))
            })
            for (opt in poll.options) {
                // The percentage is an integer, rounded down, and is 0 when nobody has voted,
                // which avoids dividing by zero. Example: 1 of 3 votes gives 33, so the shares may
                // not add up to 100.
                val pct = if (poll.totalVotes > 0) opt.votes * 100 / poll.totalVotes else 0
                b.pollBox.addView(TextView(ctx).apply {
                    text = (if (opt.mine) "◉" else "○") + " ${opt.text} — ${opt.votes} ($pct%)"
                    textSize = 14f
                    setPadding(0, dp(6), 0, dp(6))
                    setTextColor(ContextCompat.getColor(ctx, if (opt.mine) R.color.accent else R.color.text))
                    // A closed poll disables each option, and the click handler also checks
                    // isClosed, so onVote is not called for it.
                    isEnabled = !poll.isClosed
                    setOnClickListener { if (!poll.isClosed) onVote(poll, opt.id) }
                })
            }
            b.pollBox.addView(TextView(ctx).apply {
                // The footer shows the total vote count, with a closed mark when the poll is
                // closed.
                text = "${poll.totalVotes} голосов" + if (poll.isClosed) " · опрос закрыт" else ""
                textSize = 12f
                setTextColor(ContextCompat.getColor(ctx, R.color.muted))
            })
        }

        private fun bindEvent(m: MessageDto) {
            val ev = m.event
            // The event box follows the same rule as the poll box: it is hidden when there is no
            // event or the message is deleted.
            if (ev == null || m.isDeleted) { b.eventBox.visibility = View.GONE; return }
            val ctx = b.root.context
            b.eventBox.visibility = View.VISIBLE
            b.eventBox.removeAllViews()
            b.eventBox.addView(TextView(ctx).apply {
                text = "📅 ${ev.title}"; textSize = 15f; setTypeface(null, Typeface.BOLD)
                setTextColor(ContextCompat.getColor(ctx, R.color.text))
            })
            b.eventBox.addView(TextView(ctx).apply {
                // The place is appended only when it is not blank.
                text = messageTime(ev.startsAt) + (if (ev.place.isNotBlank()) " · ${ev.place}" else "")
                textSize = 13f; setTextColor(ContextCompat.getColor(ctx, R.color.muted))
            })
            if (!ev.description.isNullOrBlank()) {
                b.eventBox.addView(TextView(ctx).apply {
                    text = ev.description; textSize = 13f
                    setTextColor(ContextCompat.getColor(ctx, R.color.muted))
                })
            }
            val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            // There are always three buttons, in the order yes, maybe, no. A key missing from
            // counts shows 0. The current answer is highlighted, and a tap sends the key, not the
            // label.
            for ((ans, label) in listOf("yes" to "Пойду", "maybe" to "Может", "no" to "Нет")) {
                val count = ev.counts[ans] ?: 0
                val btn = TextView(ctx).apply {
                    text = "$label · $count"; textSize = 13f
                    setPadding(dp(8), dp(4), dp(8), dp(4))
                    setBackgroundResource(if (ev.myAnswer == ans) R.drawable.badge_bg else R.drawable.reaction_bg)
                    setTextColor(ContextCompat.getColor(ctx, if (ev.myAnswer == ans) R.color.white else R.color.text))
                    setOnClickListener { onRsvp(m, ans) }
                }
                row.addView(btn, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    .apply { marginEnd = dp(6) })
            }
            // The answer row is added last, below the title, time and optional description.
            b.eventBox.addView(row)
        }
    }
}
