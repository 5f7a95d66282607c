/*
 * Shows one chat, either a community section or a direct conversation, and handles sending, live
 * updates, message actions, search, calls, attachments and voice notes. onCreate reads the ids,
 * wires the adapter callbacks and socket listeners, and loadHistory fills the list. Older pages
 * load when scrolling reaches the top. Newer messages come through MessageHub for direct chats and
 * through the message:new listener for sections. Sending shows a copy at once, keyed by a temp id
 * that adapter.confirm swaps for the server's message; a failure reloads the history instead.
 * Socket listeners run off the main thread and switch to it before touching views. onDestroy
 * undoes the listeners, openSectionId, playback and recording.
 */
package ru.torrotia.app

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.PopupMenu
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import io.socket.emitter.Emitter
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import retrofit2.Response
import ru.torrotia.app.databinding.ActivityChatBinding
import ru.torrotia.app.net.Api
import ru.torrotia.app.net.AttachmentDto
import ru.torrotia.app.net.MessageDto
import ru.torrotia.app.net.MessagesResponse
import ru.torrotia.app.net.PollDto
import ru.torrotia.app.net.PollVoteRequest
import ru.torrotia.app.net.ReplyDto
import ru.torrotia.app.net.RsvpRequest
import ru.torrotia.app.net.SendMessageRequest
import ru.torrotia.app.net.Session
import ru.torrotia.app.net.SocketBus
import ru.torrotia.app.net.UploadResponse
import ru.torrotia.app.net.absUrl
import ru.torrotia.app.net.apiError

/**
 * Переписка: раздел сообщества (section_id) или личная беседа (conversation_id, peer_id).
 * Разделы пишут через REST, личные беседы — через socket с ответом сервера в подтверждении.
 */
class ChatActivity : AppCompatActivity() {

    companion object {
        /** Раздел, чей экран сейчас открыт (для уведомлений), 0 — никакой. */
        @Volatile
        var openSectionId = 0L
            private set

        /**
         * The choices offered by chooseReaction, in menu order.
         */
        private val QUICK_REACTIONS = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")
    }

    private lateinit var b: ActivityChatBinding
    lateinit var adapter: MessageAdapter
    var conversationId = 0L
    private var sectionId = 0L
    private var communityId = 0L
    private var peerId = 0L
    /**
     * Starts from the extra and is replaced by the server's role in applyRules. canModerate and
     * the action menu read it.
     */
    private var myRole = "member"
    private val gson = Gson()
    private lateinit var emojiPanel: EmojiPanel

    private var replyTo: MessageDto? = null
    /**
     * Together with hasOlder, it keeps loadOlder to one request at a time and stops paging once a
     * page comes back empty.
     */
    private var loadingOlder = false
    private var hasOlder = true
    private var searchJob: Job? = null
    private var typingHideJob: Job? = null
    /**
     * Time of the last typing emit, used to throttle sendTyping.
     */
    private var lastTypingSent = 0L
    /**
     * Insertion order makes the last value the most recently added pin, which showPinned displays.
     * Re-putting an existing key in refresh keeps that message's original position.
     */
    private val pinned = LinkedHashMap<Long, MessageDto>()

    private var recorder: MediaRecorder? = null
    private var recFile: File? = null
    private var recStarted = 0L
    private var recTicker: Job? = null
    private var player: MediaPlayer? = null

    private val pickFiles = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) sendFiles(uris, takeCaption())
    }
    private val askMic = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording() else toast("Без доступа к микрофону голосовое не записать")
    }

    /**
     * A non-zero sectionId selects section mode everywhere. Otherwise conversationId and peerId
     * describe a direct chat.
     */
    private val isSection get() = sectionId != 0L
    private val canModerate get() = myRole == "owner" || myRole == "admin" || myRole == "moderator"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityChatBinding.inflate(layoutInflater)
        setContentView(b.root)

        sectionId = intent.getLongExtra("section_id", 0L)
        communityId = intent.getLongExtra("community_id", 0L)
        conversationId = intent.getLongExtra("conversation_id", 0L)
        peerId = intent.getLongExtra("peer_id", 0L)
        myRole = intent.getStringExtra("my_role") ?: "member"
        b.peerName.text = intent.getStringExtra("title").orEmpty()
        b.peerStatus.text = intent.getStringExtra("subtitle").orEmpty()

        adapter = MessageAdapter(
            onAttachment = { m, att -> onAttachment(m, att) },
            onProfile = { id -> ProfileCard.show(this, id) },
            onReply = { m -> startReply(m) },
            onActions = { m -> messageActions(m) },
            onReact = { m -> chooseReaction(m) },
            onToggleReaction = { m, emoji -> react(m, emoji) },
            onVote = { poll, optionId -> vote(poll, optionId) },
            onRsvp = { m, answer -> rsvp(m, answer) },
        )
        // stackFromEnd keeps a short list against the bottom, next to the composer.
        b.list.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        b.list.adapter = adapter
        b.list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // dy < 0 means scrolling up. Once the list can no longer scroll up, the top is
                // reached and the previous page is requested.
                if (dy < 0 && !rv.canScrollVertically(-1)) loadOlder()
            }
        })

        b.back.setOnClickListener { finish() }
        b.send.setOnClickListener { send() }
        b.attach.setOnClickListener { pickFiles.launch("*/*") }
        b.mic.setOnClickListener { startRecording() }
        b.recCancel.setOnClickListener { stopRecording(send = false) }
        b.recSend.setOnClickListener { stopRecording(send = true) }
        b.replyCancel.setOnClickListener { startReply(null) }
        b.menu.setOnClickListener { chatMenu() }
        b.searchBtn.setOnClickListener { openSearch() }
        b.searchClose.setOnClickListener { closeSearch() }
        b.pinMark.setOnClickListener { scrollTo(pinned.keys.lastOrNull() ?: 0L) }
        // Only non-blank text triggers typing, and sendTyping throttles it further.
        b.input.doAfterTextChanged { if (!it.isNullOrBlank()) sendTyping() }
        b.searchInput.doAfterTextChanged { search(it?.toString().orEmpty().trim()) }

        emojiPanel = EmojiPanel(this, b.emojiPanel, b.emojiTabs, b.emojiGrid, b.input)
        b.emoji.setOnClickListener { emojiPanel.toggle() }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back closes the emoji panel first and only then the screen.
                if (emojiPanel.isOpen()) emojiPanel.hide() else finish()
            }
        })

        val direct = !isSection
        b.callAudio.visibility = if (direct) View.VISIBLE else View.GONE
        b.callVideo.visibility = if (direct) View.VISIBLE else View.GONE
        b.callAudio.setOnClickListener { startCall("audio") }
        b.callVideo.setOnClickListener { startCall("video") }
        if (direct) {
            b.peerName.setOnClickListener { ProfileCard.show(this, peerId) }
            // New messages in direct chats arrive through MessageHub, which triggers loadNewer.
            // Sections instead publish openSectionId and use the message:new listener.
            MessageHub.bind(conversationId) { loadNewer() }
            loadPeerStatus()
        } else {
            openSectionId = sectionId
        }

        val socket = SocketBus.ensure()
        socket.on("message:new", onNew)
        socket.on("message:updated", onUpdated)
        socket.on("typing", onTyping)
        socket.on("presence", onPresence)
        if (!socket.connected()) socket.connect()

        intent.getStringExtra("share_text")?.takeIf { it.isNotBlank() }?.let { b.input.setText(it) }
        // Shared files go once: not again when the screen is recreated (the phone turned).
        val shared = if (savedInstanceState != null) emptyList() else intent.getParcelableArrayListExtra<Uri>("share_uris").orEmpty()
        // Shared files are sent only after the history has loaded, because submit replaces the
        // list and would remove copies added earlier.
        loadHistory { if (shared.isNotEmpty()) sendFiles(shared, "") }
    }

    override fun onDestroy() {
        SocketBus.getSocket()?.apply {
            off("message:new", onNew)
            off("message:updated", onUpdated)
            off("typing", onTyping)
            off("presence", onPresence)
        }
        // Clears only when it still holds this screen's section.
        if (isSection && openSectionId == sectionId) openSectionId = 0L
        MessageHub.unbind(conversationId)
        stopPlayback()
        // The recorder is released without stop(), and any unsent file is left as it is.
        recorder?.let { runCatching { it.release() } }
        super.onDestroy()
    }

    // ── history ─────────────────────────────────────────────────────────

    private suspend fun fetch(before: Long?) = runCatching {
        // before = null asks for the newest page; an id asks for messages older than it.
        if (isSection) Api.service.sectionMessages(sectionId, before)
        else Api.service.conversationMessages(conversationId, before)
    }.getOrNull()

    private fun loadHistory(then: () -> Unit = {}) {
        lifecycleScope.launch {
            val r = fetch(null)
            val body = r?.body()
            if (r?.isSuccessful != true || body == null) {
                toast(r?.let { apiError(it) } ?: "Нет связи с сервером"); return@launch
            }
            // submit replaces the whole list. An empty first page also ends paging.
            adapter.submit(body.messages)
            hasOlder = body.messages.isNotEmpty()
            applyRules(body)
            // The pin map is rebuilt from the server on every full load.
            pinned.clear()
            body.pinned.forEach { pinned[it.id] = it }
            showPinned()
            scrollToBottom()
            markRead()
            then()
        }
    }

    private fun loadOlder() {
        val before = adapter.oldestId()
        // Skipped while a page is loading, when no older pages remain, when the list is empty
        // (oldestId 0), or while search results are shown.
        if (loadingOlder || !hasOlder || before == 0L || b.searchBar.visibility == View.VISIBLE) return
        loadingOlder = true
        lifecycleScope.launch {
            val older = fetch(before)?.body()?.messages
            // Reset before the null check, so a failed page can be retried on the next scroll.
            loadingOlder = false
            if (older == null) return@launch
            hasOlder = older.isNotEmpty()
            adapter.prepend(older)
        }
    }

    /** Newest page again: whatever is newer than the last shown message is added. */
    private fun loadNewer() {
        lifecycleScope.launch {
            val newest = adapter.newestId()
            // Only ids above the newest shown one are added. For example, with newest 120 and a
            // page of 101–125, messages 121–125 are appended.
            fetch(null)?.body()?.messages?.filter { it.id > newest }?.forEach { adapter.add(it) }
            scrollToBottom()
            markRead()
        }
    }

    private fun applyRules(body: MessagesResponse) {
        myRole = body.myRole
        // Without posting rights the composer is hidden and the server's reason is shown, or a
        // fallback text.
        b.composerBar.visibility = if (body.canPost) View.VISIBLE else View.GONE
        b.why.visibility = if (body.canPost) View.GONE else View.VISIBLE
        b.why.text = body.postDeniedReason.ifBlank { "Писать сюда нельзя" }
    }

    private fun markRead() {
        SyncWorker.remember(this, adapter.newestId())
        lifecycleScope.launch {
            // A failed read request is ignored; the notifications are cleared either way.
            if (isSection) {
                runCatching { Api.service.readSection(sectionId) }
                Notifications.clearSection(this@ChatActivity, sectionId)
            } else {
                runCatching { Api.service.readConversation(conversationId) }
                Notifications.clearConversation(this@ChatActivity, conversationId)
            }
        }
    }

    private fun showPinned() {
        val last = pinned.values.lastOrNull()
        b.pinMark.visibility = if (last == null) View.GONE else View.VISIBLE
        // A pinned message without text shows a placeholder instead of an empty body.
        b.pinMark.text = last?.let { "📌 ${it.sender}: ${it.body.ifBlank { "вложение" }}" }.orEmpty()
    }

    private fun scrollToBottom() {
        if (adapter.itemCount > 0) b.list.scrollToPosition(adapter.itemCount - 1)
    }

    private fun scrollTo(messageId: Long) {
        val i = adapter.items().indexOfFirst { it.id == messageId }
        if (i >= 0) b.list.scrollToPosition(i)
    }

    /**
     * A direct message must carry no section and this conversation's id. For example, sectionId 0
     * with conversationId 7 matches only conversation 7.
     */
    private fun belongsHere(m: MessageDto) =
        if (isSection) m.sectionId == sectionId else m.sectionId == 0L && m.conversationId == conversationId

    // ── live events (arrive off the main thread) ───────────────────────

    private val onNew = Emitter.Listener { args ->
        val m = parse(args) ?: return@Listener
        // Private chats are fed by MessageHub (the background connection), sections here.
        if (!isSection || !belongsHere(m)) return@Listener
        // Adding, scrolling and marking read all touch views, so they run on the UI thread.
        runOnUiThread {
            adapter.add(m)
            scrollToBottom()
            markRead()
        }
    }

    /** The event's payload when it is about this chat. */
    private fun aboutHere(args: Array<Any?>): JSONObject? = (args.getOrNull(0) as? JSONObject)?.takeIf { d ->
        if (isSection) d.optLong("section_id") == sectionId else d.optLong("conversation_id") == conversationId
    }

    private val onUpdated = Emitter.Listener { args ->
        val d = aboutHere(args) ?: return@Listener
        // Only the id is taken from the event; refresh reloads the message itself.
        runOnUiThread { refresh(d.optLong("id")) }
    }

    private val onTyping = Emitter.Listener { args ->
        val d = aboutHere(args) ?: return@Listener
        // The user's own typing events are ignored.
        if (d.optLong("user_id") == Session.meId) return@Listener
        val who = Contacts.display(this, d.optLong("user_id"), d.optString("nickname"))
        runOnUiThread {
            b.typing.text = "$who печатает…"
            b.typing.visibility = View.VISIBLE
            typingHideJob?.cancel()
            // Each event cancels the previous hide timer, so the line disappears 4 s after the
            // last typing event.
            typingHideJob = lifecycleScope.launch { delay(4000); b.typing.visibility = View.GONE }
        }
    }

    private val onPresence = Emitter.Listener { args ->
        val d = args.getOrNull(0) as? JSONObject ?: return@Listener
        // Presence matters only for the peer of a direct chat.
        if (isSection || d.optLong("user_id") != peerId) return@Listener
        val text = if (d.optBoolean("online")) "в сети" else lastSeen(d.optString("last_seen"))
        runOnUiThread { b.peerStatus.text = text }
    }

    private fun parse(args: Array<Any?>): MessageDto? {
        val json = args.getOrNull(0) as? JSONObject ?: return null
        // Malformed JSON gives null, and the listener then ignores the event.
        return runCatching { gson.fromJson(json.toString(), MessageDto::class.java) }.getOrNull()
    }

    private fun refresh(id: Long) {
        lifecycleScope.launch {
            // After refreshMessage, the updated copy is read back from the adapter. It stays in
            // the pin map only while it is pinned and not deleted.
            refreshMessage(id)
            adapter.items().firstOrNull { it.id == id }?.let { m ->
                if (m.isPinned && !m.isDeleted) pinned[m.id] = m else pinned.remove(m.id)
                showPinned()
            }
        }
    }

    /**
     * An empty result from lastSeenMsk shows the offline text without a time.
     */
    private fun lastSeen(iso: String?) = lastSeenMsk(iso).let { if (it.isBlank()) "не в сети" else "был(а) $it" }

    private fun loadPeerStatus() {
        lifecycleScope.launch {
            val u = runCatching { Api.service.user(peerId) }.getOrNull()?.body()?.user ?: return@launch
            b.peerStatus.text = if (u.online) "в сети" else lastSeen(u.lastSeen)
        }
    }

    // ── sending ─────────────────────────────────────────────────────────

    private fun send() {
        val text = b.input.text.toString().trim()
        if (text.isEmpty()) { toast("Напишите сообщение"); return }
        b.input.setText("")
        // Plain text goes through the same path as attachments, with an empty list.
        emit(text, emptyList())
    }

    /**
     * Returns the trimmed input and clears the field in the same step.
     */
    private fun takeCaption(): String = b.input.text.toString().trim().also { b.input.setText("") }

    private fun sendFiles(uris: List<Uri>, caption: String) {
        lifecycleScope.launch { prepareAndSend(uris, caption) }
    }

    /** Shows the message at once and replaces it with the server's copy when that arrives. */
    fun emit(text: String, attachments: List<UploadResponse>) {
        val reply = replyTo
        startReply(null)
        // The nanoTime-based id tells this send's temporary copy apart for confirm.
        val tempId = "tmp${System.nanoTime()}"
        // The temporary copy is built from Session fields. Its attachments take id 0, since the
        // server has not stored them yet.
        adapter.add(
            MessageDto(
                sectionId = sectionId, conversationId = conversationId, communityId = communityId,
                senderId = Session.meId, sender = Session.meNick, senderAvatar = Session.meAvatar, body = text,
                attachments = attachments.map {
                    AttachmentDto(0, it.path, it.thumb, it.name, it.mime, it.size, it.kind, it.width, it.height, it.durationMs)
                },
                replyTo = reply?.let { ReplyDto(it.id, it.sender, it.body) },
                tempId = tempId,
            )
        )
        scrollToBottom()
        val body = SendMessageRequest(text, attachments, reply?.id)
        if (isSection) {
            lifecycleScope.launch {
                val r = runCatching { Api.service.sendToSection(sectionId, body) }.getOrNull()
                val msg = r?.body()?.message
                // confirm swaps the temporary copy for the server's message. Any failure goes to
                // failed().
                if (r?.isSuccessful == true && msg != null) adapter.confirm(tempId, msg)
                else failed(r?.let { apiError(it) } ?: "Сообщение не отправлено")
            }
        } else {
            // The request body is serialised with Gson and conversation_id is added. The ack
            // carries either message or error.
            val payload = JSONObject(gson.toJson(body)).put("conversation_id", conversationId)
            SocketBus.request("message:send", payload) { ack ->
                val msg = ack.optJSONObject("message")
                    ?.let { runCatching { gson.fromJson(it.toString(), MessageDto::class.java) }.getOrNull() }
                if (msg != null) { adapter.confirm(tempId, msg); markRead() }
                else failed(ack.optString("error").ifBlank { "Сообщение не отправлено" })
            }
        }
    }

    /** The pending copy goes away with a reload from the server. */
    private fun failed(error: String) {
        toast(error)
        // The full reload replaces the list, which removes the unsent temporary copy.
        loadHistory()
    }

    private fun sendTyping() {
        val now = System.currentTimeMillis()
        // At most one emit per 3 s. For example, keystrokes at 0 s, 1 s and 3.5 s send at 0 s and
        // 3.5 s.
        if (now - lastTypingSent < 3000) return
        lastTypingSent = now
        SocketBus.getSocket()?.emit("typing", JSONObject().apply {
            if (isSection) put("section_id", sectionId) else put("conversation_id", conversationId)
        })
    }

    private fun act(event: String, data: JSONObject, messageId: Long) {
        // message_id is added to the caller's payload. A positive ack reloads that message;
        // otherwise the server's error or a fallback is shown.
        SocketBus.request(event, data.put("message_id", messageId)) { ack ->
            if (ack.optBoolean("ok")) refresh(messageId)
            else toast(ack.optString("error").ifBlank { "Не получилось" })
        }
    }

    private fun startReply(m: MessageDto?) {
        replyTo = m
        b.replyBar.visibility = if (m == null) View.GONE else View.VISIBLE
        b.replyBarText.text = m?.let { "${it.sender}: ${it.body.ifBlank { "вложение" }}" }.orEmpty()
    }

    // ── message actions ─────────────────────────────────────────────────

    private fun messageActions(m: MessageDto) {
        // Unsent copies (id 0) and deleted messages get no menu.
        if (m.id == 0L || m.isDeleted) return
        val own = m.senderId == Session.meId
        val items = mutableListOf("Ответить")
        if (m.body.isNotBlank()) items += "Копировать"
        // Editing is offered only for the user's own text messages.
        if (own && m.kind == "text") items += "Изменить"
        // Own messages can always be deleted; moderators can delete any message in sections.
        if (own || (isSection && canModerate)) items += "Удалить"
        if (isSection && canModerate) items += if (m.isPinned) "Открепить" else "Закрепить"
        val poll = m.poll
        if (poll != null && !poll.isClosed && (own || canModerate)) items += "Закрыть опрос"
        AlertDialog.Builder(this)
            .setItems(items.toTypedArray()) { _, i ->
                when (items[i]) {
                    "Ответить" -> startReply(m)
                    "Копировать" -> {
                        getSystemService(ClipboardManager::class.java)
                            ?.setPrimaryClip(ClipData.newPlainText("message", m.body))
                        toast("Скопировано")
                    }
                    "Изменить" -> editMessage(m)
                    "Удалить" -> AlertDialog.Builder(this).setMessage("Удалить сообщение?")
                        .setNegativeButton("Отмена", null)
                        .setPositiveButton("Удалить") { _, _ -> act("message:delete", JSONObject(), m.id) }
                        .show()
                    "Закрепить", "Открепить" -> act("message:pin", JSONObject().put("pinned", !m.isPinned), m.id)
                    "Закрыть опрос" -> closePoll(m, poll!!)
                }
            }.show()
    }

    private fun editMessage(m: MessageDto) {
        // Prefilled with the current text, cursor at the end.
        val field = EditText(this).apply { setText(m.body); setSelection(m.body.length) }
        AlertDialog.Builder(this).setTitle("Изменить сообщение").setView(field)
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Сохранить") { _, _ ->
                val text = field.text.toString().trim()
                if (text.isEmpty()) toast("Пустое сообщение не сохранить")
                else act("message:edit", JSONObject().put("body", text), m.id)
            }.show()
    }

    private fun chooseReaction(m: MessageDto) {
        // Unsent copies cannot be reacted to.
        if (m.id == 0L) return
        AlertDialog.Builder(this)
            .setItems(QUICK_REACTIONS.toTypedArray()) { _, i -> react(m, QUICK_REACTIONS[i]) }
            .show()
    }

    private fun react(m: MessageDto, emoji: String) = act("message:react", JSONObject().put("emoji", emoji), m.id)

    /** A REST request about message m: the message is reloaded when it succeeds. */
    private fun update(m: MessageDto, failure: String, call: suspend () -> Response<*>) {
        lifecycleScope.launch {
            val r = runCatching { call() }.getOrNull()
            // A successful response reloads the message. Otherwise the server's error, or the
            // given failure text, is shown.
            if (r?.isSuccessful == true) refresh(m.id) else toast(r?.let { apiError(it) } ?: failure)
        }
    }

    private fun vote(poll: PollDto, optionId: Long) {
        // Finds the message carrying this poll. If none is shown, nothing is sent.
        val m = adapter.items().firstOrNull { it.poll?.id == poll.id } ?: return
        update(m, "Голос не принят") { Api.service.votePoll(poll.id, PollVoteRequest(optionId)) }
    }

    private fun closePoll(m: MessageDto, poll: PollDto) = update(m, "Опрос не закрыт") { Api.service.closePoll(poll.id) }

    private fun rsvp(m: MessageDto, answer: String) {
        // Messages without an event ignore the answer.
        val event = m.event ?: return
        update(m, "Ответ не принят") { Api.service.rsvp(event.id, RsvpRequest(answer)) }
    }

    // ── menu, search, calls ─────────────────────────────────────────────

    private fun chatMenu() {
        val popup = PopupMenu(this, b.menu)
        if (isSection) {
            popup.menu.add("Новый опрос")
            popup.menu.add("Новое событие")
        } else {
            popup.menu.add("Профиль собеседника")
            popup.menu.add("Очистить чат")
        }
        popup.setOnMenuItemClickListener {
            // Dispatched by item title, which must match the labels added above.
            when (it.title) {
                "Новый опрос" -> CommunityDialogs.newPoll(this, sectionId)
                "Новое событие" -> CommunityDialogs.newEvent(this, sectionId)
                "Профиль собеседника" -> ProfileCard.show(this, peerId)
                "Очистить чат" -> AlertDialog.Builder(this)
                    .setMessage("Удалить всю переписку в этом чате?")
                    .setNegativeButton("Отмена", null)
                    .setPositiveButton("Очистить") { _, _ -> lifecycleScope.launch { clearConversationAndFinish() } }
                    .show()
            }
            true
        }
        popup.show()
    }

    private fun openSearch() {
        b.searchBar.visibility = View.VISIBLE
        b.searchInput.requestFocus()
    }

    private fun closeSearch() {
        searchJob?.cancel()
        // Clearing the field calls search(""), which only cancels, because the query is under 2
        // characters.
        b.searchInput.setText("")
        b.searchBar.visibility = View.GONE
        hideKeyboard(b.searchInput)
        // Search replaced the list, so the full history is loaded again.
        loadHistory()
    }

    private fun search(q: String) {
        searchJob?.cancel()
        // Shorter queries only cancel the pending search and leave the list as it is.
        if (q.length < 2) return
        searchJob = lifecycleScope.launch {
            delay(300)
            val r = runCatching {
                if (isSection) Api.service.searchSection(sectionId, q)
                else Api.service.searchConversation(conversationId, q)
            }.getOrNull()
            // No body, from an error or an exception, shows a toast and leaves the list unchanged.
            val found = r?.body()?.messages ?: return@launch toast("Поиск не удался")
            // The server gives the newest first; the list shows the oldest at the top.
            adapter.submit(found.reversed())
            // The empty list has already been submitted, so the screen shows no messages.
            if (found.isEmpty()) toast("Ничего не нашлось")
        }
    }

    private fun startCall(type: String) {
        // No call id is passed; CallActivity gets one from the ack to its offer.
        startActivity(
            Intent(this, CallActivity::class.java)
                .putExtra("is_caller", true)
                .putExtra("peer_id", peerId)
                .putExtra("peer_name", b.peerName.text.toString())
                .putExtra("call_type", type)
        )
    }

    // ── attachments and voice ───────────────────────────────────────────

    private fun onAttachment(m: MessageDto, att: AttachmentDto) {
        // Voice notes play in place; every other kind is downloaded and handed to another app.
        if (att.kind == "audio") { toggleVoice(m, att); return }
        lifecycleScope.launch {
            val file = withContext(Dispatchers.IO) {
                runCatching { downloadAttachment(att, absUrl(att.url)) }.getOrNull()
            }
            // An empty file counts as a failed download.
            if (file == null || file.length() == 0L) { toast("Не удалось скачать «${att.name}»"); return@launch }
            // The authority "$packageName.files" must match the FileProvider declared in the
            // manifest, or getUriForFile throws.
            val uri = FileProvider.getUriForFile(this@ChatActivity, "$packageName.files", file)
            val view = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, att.mime.ifBlank { "*/*" })
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Without an app for this type, startActivity throws and the toast is shown.
            runCatching { startActivity(view) }.onFailure { toast("Нет приложения, чтобы открыть «${att.name}»") }
        }
    }

    /** Downloads a voice note into the cache; null when it can't. */
    suspend fun downloadVoice(url: String): File? = withContext(Dispatchers.IO) {
        runCatching {
            // The file is named after the URL's last segment with a prefix. For example, …/abc.m4a
            // becomes voice_abc.m4a.
            downloadAttachment(AttachmentDto(name = "voice_" + url.substringAfterLast('/')), url)
        }.getOrNull()?.takeIf { it.length() > 0 }
    }

    private fun toggleVoice(m: MessageDto, att: AttachmentDto) {
        // Tapping the note that is playing stops it. Any other note stops the current one first.
        if (adapter.playingAudioId == m.id) { stopPlayback(); return }
        stopPlayback()
        lifecycleScope.launch {
            val file = fetchVoice(absUrl(att.url)) ?: return@launch toast("Не удалось загрузить голосовое")
            player = runCatching {
                MediaPlayer().apply {
                    setDataSource(file.path)
                    setOnCompletionListener { stopPlayback() }
                    prepare()
                    start()
                }
            }.getOrNull() ?: return@launch toast("Не удалось воспроизвести голосовое")
            // The note is marked as playing only after start() succeeded.
            adapter.setPlayingAudio(m.id)
        }
    }

    private fun stopPlayback() {
        player?.let { runCatching { it.stop() }; it.release() }
        player = null
        // The isInitialized check lets this run even before the adapter is assigned.
        if (::adapter.isInitialized && adapter.playingAudioId != 0L) adapter.setPlayingAudio(0L)
    }

    private fun startRecording() {
        // Without permission, askMic asks for it and calls startRecording again once it is
        // granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            askMic.launch(Manifest.permission.RECORD_AUDIO); return
        }
        val file = File(File(cacheDir, "voice").apply { mkdirs() }, "voice_${System.currentTimeMillis()}.m4a")
        recorder = runCatching {
            @Suppress("DEPRECATION")
            (if (Build.VERSION.SDK_INT >= 31) MediaRecorder(this) else MediaRecorder()).apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(file.path)
                prepare()
                start()
            }
        }.getOrNull() ?: return toast("Не удалось начать запись")
        recFile = file
        recStarted = System.currentTimeMillis()
        b.recBar.visibility = View.VISIBLE
        b.composerBar.visibility = View.GONE
        b.recTime.text = "0:00"
        // Refreshes once a second. For example, 75 s shows 1:15.
        recTicker = lifecycleScope.launch {
            while (true) {
                delay(1000)
                val s = (System.currentTimeMillis() - recStarted) / 1000
                b.recTime.text = "%d:%02d".format(s / 60, s % 60)
            }
        }
    }

    private fun stopRecording(send: Boolean) {
        // The duration is taken before stopping, from recStarted.
        val durationMs = System.currentTimeMillis() - recStarted
        recTicker?.cancel()
        // stop() is wrapped because MediaRecorder throws when it has recorded nothing; release()
        // runs regardless.
        recorder?.let { runCatching { it.stop() }; it.release() }
        recorder = null
        b.recBar.visibility = View.GONE
        b.composerBar.visibility = View.VISIBLE
        // With no file there was no recording to finish.
        val file = recFile ?: return
        recFile = null
        // Cancelled or shorter than 500 ms: the file is deleted, and only a too-short send shows a
        // toast.
        if (!send || durationMs < 500) { file.delete(); if (send) toast("Слишком короткое голосовое"); return }
        lifecycleScope.launch {
            showUpload(true)
            setUpload("Голосовое · 0%", 0)
            // A null result means the upload failed. VoiceUploadProgress is given this screen.
            val att = Uploads.send(this@ChatActivity, null, file, file.name, "audio/mp4", durationMs, VoiceUploadProgress(this@ChatActivity))
            showUpload(false)
            // The cache file is deleted whether the upload succeeded or not.
            file.delete()
            if (att == null) toast("Не удалось отправить голосовое") else emit("", listOf(att))
        }
    }

    fun setUpload(text: String, percent: Int) {
        b.uploadText.text = text
        // The percentage is clamped. For example, 130 shows as 100 and -5 as 0.
        b.progress.progress = percent.coerceIn(0, 100)
    }

    fun showUpload(show: Boolean) {
        b.uploadBar.visibility = if (show) View.VISIBLE else View.GONE
    }
}
