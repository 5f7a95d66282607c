/*
 * Builds the home screen: it fetches the user's communities and private conversations, merges them
 * with the search text into HomeRow items for HomeAdapter, and sends taps on to the chat, member
 * and dialog screens. All list state lives in the activity's fields. load() fills communities,
 * conversations and icons, and findPeople() fills found and foundMessages. Each of these paths
 * ends in render(), which rebuilds the whole row list from those fields. Socket listeners are
 * attached in onResume and detached in onPause, and each socket event triggers a silent reload. A
 * 401 on the communities request calls signOut(), which clears local state and restarts at the
 * sign-in screen.
 */
package ru.torrotia.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import io.socket.emitter.Emitter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.torrotia.app.databinding.ActivityMainBinding
import ru.torrotia.app.net.Api
import ru.torrotia.app.net.CommunityDto
import ru.torrotia.app.net.ConversationDto
import ru.torrotia.app.net.DeviceRequest
import ru.torrotia.app.net.MessageDto
import ru.torrotia.app.net.SectionDto
import ru.torrotia.app.net.Session
import ru.torrotia.app.net.SocketBus
import ru.torrotia.app.net.UserDto
import ru.torrotia.app.net.apiError

/**
 * Holds the last loaded server data between reloads, so a failed request leaves the previous list
 * on screen instead of blanking it.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var viewBinding: ActivityMainBinding
    private lateinit var adapter: HomeAdapter
    private var communities: List<CommunityDto> = emptyList()
    private var conversations: List<ConversationDto> = emptyList()
    /**
     * Icon choices passed to the create, new-section and settings dialogs; load replaces them only
     * when the server sends a non-empty list.
     */
    private var icons: List<String> = emptyList()
    /**
     * Trimmed search-box text; render lowercases it for matching, and findPeople compares against
     * it to drop results that arrived for an older query.
     */
    private var filter = ""
    // результаты поиска «Люди»/«Сообщения»
    private var found: List<UserDto> = emptyList()
    private var foundMessages: List<MessageDto> = emptyList()
    /**
     * The pending server search; it is cancelled on every keystroke, so only a query left
     * unchanged for 300 ms reaches the server.
     */
    private var peopleJob: Job? = null

    // Разрешение на уведомления: по результату обновляем баннер готовности.
    private val notifPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            // Runs whatever the user answered, so the banner always reflects the current
            // notification setting.
            refreshReadiness()
        }

    // живые события: новое сообщение или изменение структуры — тихо перезагружаем список
    private val onMessage = Emitter.Listener { runOnUiThread { load(silent = true) } }
    /**
     * Socket callbacks can arrive off the main thread, hence runOnUiThread; these are fields so
     * that the same instances passed to on() in onResume can be removed with off() in onPause.
     */
    private val onStructure = Emitter.Listener { runOnUiThread { load(silent = true) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewBinding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)

        // The lambdas are positional and cover, in order, section tap, community menu,
        // conversation tap, person tap and found-message tap, so their order must match
        // HomeAdapter's constructor.
        adapter = HomeAdapter(
            { c, s -> openSection(c, s) },
            { c -> communityMenu(c) },
            { conv -> openConversation(conv) },
            { u -> ProfileCard.show(this, u.id) },
            { m -> openFound(m) },
        )
        viewBinding.list.layoutManager = LinearLayoutManager(this)
        viewBinding.list.adapter = adapter

        viewBinding.search.hint = "Поиск: сообщества, беседы, люди"
        viewBinding.search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
            override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
            // render() filters the already loaded lists immediately, while findPeople() starts the
            // slower server search for people and messages.
            override fun afterTextChanged(s: Editable?) {
                // A null Editable becomes an empty filter, which shows every community and
                // conversation.
                filter = s?.toString()?.trim() ?: ""
                render()
                findPeople(filter)
            }
        })

        viewBinding.swipe.setOnRefreshListener { load() }
        viewBinding.menuBtn.setOnClickListener { mainMenu() }
        viewBinding.readinessBanner.setOnClickListener {
            startActivity(Intent(this, PermissionsActivity::class.java))
        }
        viewBinding.updateBanner.setOnClickListener { Updater.promptUpdate(this) }

        // These startup steps run once per activity creation, not on every resume.
        ConnectionService.startIfNeeded(this)
        LockScreenCalls.promptOnce(this)
        Watchdog.schedule(this)
        SyncWorker.schedule(this)
        registerDevice()
        // синхронизируем контакты телефона с никами
        lifecycleScope.launch { runCatching { Contacts.sync(this@MainActivity) } }
        // Joins with any invite code saved earlier; it runs after registerDevice so the device is
        // already announced when the join request is made.
        applyPendingInvite()
    }

    /**
     * Поиск людей и сообщений: от трёх символов, с паузой на ввод.
     */
    private fun findPeople(q: String) {
        // Cancelling before the length check means that shortening the query to under three
        // characters also stops a search still waiting on a longer one.
        peopleJob?.cancel()
        // For example, typing "ab" clears old results; render is called only if there was
        // something to clear, which avoids a needless rebuild.
        if (q.length < 3) {
            if (found.isNotEmpty() || foundMessages.isNotEmpty()) {
                found = emptyList(); foundMessages = emptyList(); render()
            }
            return
        }
        peopleJob = lifecycleScope.launch {
            // If the job is cancelled here, delay throws and no request is sent.
            delay(300) // пауза на ввод
            val users = runCatching { Api.service.search(q) }.getOrNull()?.body()?.users
            // и по тексту сообщений
            val msgs = runCatching { Api.service.searchEverywhere(q) }
                .getOrNull()?.body()?.messages
            // пока ждали — фильтр сменился или поиск отменён новым (runCatching глотает отмену)
            if (q != filter || !isActive) return@launch
            // A failed request yields null, which is stored as an empty list, so a network error
            // looks the same as no matches and can trigger the "nothing found" hint.
            found = users ?: emptyList()
            foundMessages = msgs ?: emptyList()
            render()
        }
    }

    private fun openFound(m: MessageDto) {
        val intent = Intent(this, ChatActivity::class.java)
        // A zero sectionId marks a message from a private conversation. Section messages reuse the
        // role from the loaded community and fall back to "member" when that community is not in
        // the list.
        if (m.sectionId != 0L) {
            intent.putExtra("section_id", m.sectionId)
                .putExtra("community_id", m.communityId)
                .putExtra("title", "${m.sectionIcon} ${m.sectionTitle}".trim())
                .putExtra("subtitle", m.communityTitle)
                .putExtra("my_role", communities.find { it.id == m.communityId }?.myRole ?: "member")
        } else {
            // личное сообщение: открываем беседу по id, peer_id — второй участник
            val conv = conversations.find { it.id == m.conversationId }
            // The peer comes from the already loaded conversations; if that conversation is
            // missing, the sender's id and name are used instead.
            val peer = conv?.peer
            intent.putExtra("conversation_id", m.conversationId)
                .putExtra("peer_id", peer?.id ?: m.senderId)
                .putExtra(
                    "title",
                    peer?.let { Contacts.display(this, it.id, it.nickname) } ?: m.sender
                )
        }
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()
        // экран открыт — убираем уведомления об обновлениях
        Notifications.clearUpdated(this)
        Updater.cleanupInstalled(this)
        // Listeners are added on each resume and removed on each pause, so they do not pile up on
        // the shared socket.
        val sock = SocketBus.ensure()

        sock.on("message:new", onMessage)
        sock.on("section:created", onStructure)
        sock.on("section:deleted", onStructure)
        sock.on("community:updated", onStructure)
        sock.on("community:deleted", onStructure)
        sock.on("community:removed", onStructure)
        sock.on("community:approved", onStructure)
        // The socket connects only if it is not already connected.
        if (!sock.connected()) sock.connect()

        // Reloading on every resume refreshes unread counts after the user returns from a chat.
        load()
        refreshReadiness()
        checkUpdate()
    }

    override fun onPause() {
        // If there is no socket, the safe call skips detaching entirely.
        SocketBus.getSocket()?.apply {
            off("message:new", onMessage)
            off("section:created", onStructure)
            off("section:deleted", onStructure)
            off("community:updated", onStructure)
            off("community:deleted", onStructure)
            off("community:removed", onStructure)
            off("community:approved", onStructure)
        }
        super.onPause()
    }

    /**
     * With silent=true the pull-to-refresh spinner is not shown; this mode is used for
     * socket-driven reloads.
     */
    private fun load(silent: Boolean = false) {
        if (!silent) viewBinding.swipe.isRefreshing = true
        lifecycleScope.launch {
            // The two requests run one after the other, and any exception becomes a null response.
            val r = runCatching { Api.service.communities() }.getOrNull()
            val conv = runCatching { Api.service.conversations() }.getOrNull()
            // The spinner is cleared even for silent loads, which also stops one left over from a
            // manual refresh.
            viewBinding.swipe.isRefreshing = false

            // Only the communities response is checked for 401.
            if (r?.code() == 401) {
                logout()
                return@launch
            }
            // A missing body keeps the previous communities. Each section's full label is cached,
            // so icon "⚽", community "Club" and section "News" are stored as "⚽ Club · News".
            r?.body()?.let { data ->
                communities = data.communities
                if (data.icons.isNotEmpty()) icons = data.icons
                // запоминаем полные названия разделов
                data.communities.forEach { c ->
                    c.sections.forEach { s ->
                        SectionTitles.remember(this@MainActivity, s.id, "${c.icon} ${c.title} · ${s.title}")
                    }
                }
            }
            conv?.body()?.let { conversations = it.conversations }
            render()
        }
    }

    private fun accountLabel(): String {
        // With a blank nick and an email set, the label reads "— (email)"; without an email, only
        // the nick or dash is shown.
        val nick = Session.meNick.ifBlank { "—" }
        return if (Session.meEmail.isNotBlank()) "$nick (${Session.meEmail})" else nick
    }

    /**
     * Rebuilds every row from the current fields on each call and hands the full list to the
     * adapter.
     */
    private fun render() {
        val rows = mutableListOf<HomeRow>()
        val f = filter.lowercase()

        communities.forEach { c ->
            val matchTitle = f.isBlank() || c.title.lowercase().contains(f)
            // If the community title matches, all its sections are kept; otherwise only matching
            // sections are kept, and the community is skipped when none match. For example, the
            // filter "news" on "Club" with sections "News" and "Chat" gives a header plus "News".
            val sections = if (matchTitle) c.sections
                else c.sections.filter { it.title.lowercase().contains(f) }
            if (!matchTitle && sections.isEmpty()) return@forEach
            rows.add(HomeRow.CommunityHeader(c))
            // A pending community shows the waiting hint instead of its sections, even when
            // sections matched the filter.
            if (c.status == "pending") {
                rows.add(HomeRow.Hint("Заявка отправлена — ждём одобрения"))
            } else {
                sections.forEach { rows.add(HomeRow.Section(c, it)) }
            }
        }
        // The empty-account hint appears only when no filter is set, so a search with no results
        // does not show it.
        if (communities.isEmpty() && conversations.isEmpty() && filter.isBlank()) {
            rows.add(HomeRow.Hint(
                "Пока ни одного сообщества. Создайте своё кнопкой ☰ → «Новое сообщество» "
                    + "или откройте ссылку-приглашение. Вы вошли как ${accountLabel()}. "
                    + "Если чаты были на другом аккаунте — ☰ → Профиль → нажмите на адрес, "
                    + "чтобы выйти и войти под ним."
            ))
        }

        // личные беседы
        val convs = conversations.filter {
            // A conversation without a peer matches only an empty filter.
            f.isBlank() || (it.peer?.nickname ?: "").lowercase().contains(f)
        }
        if (convs.isNotEmpty()) {
            rows.add(HomeRow.Divider("Личные сообщения"))
            convs.forEach { rows.add(HomeRow.Conversation(it)) }
        }

        // результаты поиска: люди и сообщения
        if (found.isNotEmpty()) {
            rows.add(HomeRow.Divider("Люди"))
            found.forEach { rows.add(HomeRow.Person(it)) }
        }
        if (foundMessages.isNotEmpty()) {
            rows.add(HomeRow.Divider("Сообщения"))
            foundMessages.forEach { rows.add(HomeRow.Found(it)) }
        }
        // The hint needs a query of at least three characters, empty server results, and no
        // section or conversation rows; a community header alone does not prevent it.
        if (filter.length >= 3 && found.isEmpty() && foundMessages.isEmpty()
            && rows.none { it is HomeRow.Section || it is HomeRow.Conversation }
        ) {
            rows.add(HomeRow.Hint("Ничего не нашлось. Ник и текст сообщений ищем по части слова, почту — только целиком."))
        }

        adapter.submit(rows)

        // Unread counts are summed over every community and conversation, whatever the filter.
        val unread = communities.sumOf { it.unread } + conversations.sumOf { it.unread }
        viewBinding.connState.text =
            if (unread > 0) "Чатмастер · $unread новых" else "Чатмастер"
    }

    private fun openSection(c: CommunityDto, s: SectionDto) {
        startActivity(
            Intent(this, ChatActivity::class.java)
                .putExtra("section_id", s.id)
                .putExtra("community_id", c.id)
                .putExtra("title", "${s.icon} ${s.title}")
                .putExtra("subtitle", c.title)
                .putExtra("my_role", c.myRole)
        )
    }

    private fun openConversation(conv: ConversationDto) {
        startActivity(
            Intent(this, ChatActivity::class.java)
                .putExtra("conversation_id", conv.id)
                .putExtra("peer_id", conv.peer?.id ?: 0L)
                .putExtra("title", conv.peer?.nickname ?: "Беседа")
        )
    }

    private fun mainMenu() {
        val popup = PopupMenu(this, viewBinding.menuBtn)
        popup.menu.add("Новое сообщество")
        popup.menu.add("Каталог сообществ")
        popup.menu.add("Написать человеку")
        popup.menu.add("Разрешения")
        popup.menu.add("Автозапуск и работа в фоне")
        popup.menu.add("Профиль · ${accountLabel()}")
        popup.menu.add("Проверить обновления")
        popup.setOnMenuItemClickListener {
            // Items are matched by their text, so each string here must equal the one passed to
            // add(); the profile entry is matched by rebuilding the same label.
            when (it.title) {
                "Новое сообщество" -> CommunityDialogs.create(this, icons) { load() }
                "Каталог сообществ" -> startActivity(Intent(this, CatalogActivity::class.java))
                "Написать человеку" -> CommunityDialogs.findPeople(this) { convId, peerId ->
                    startActivity(
                        Intent(this, ChatActivity::class.java)
                            .putExtra("conversation_id", convId)
                            .putExtra("peer_id", peerId)
                            .putExtra("title", "Беседа")
                    )
                }
                "Разрешения" -> startActivity(Intent(this, PermissionsActivity::class.java))
                "Автозапуск и работа в фоне" -> Autostart.prompt(this)
                "Профиль · ${accountLabel()}" -> startActivity(Intent(this, ProfileActivity::class.java))
                "Проверить обновления" -> Updater.checkNow(this)
            }
            // Returning true marks the click as handled.
            true
        }
        popup.show()
    }

    private fun communityMenu(c: CommunityDto) {
        // There are always three base actions; managers get two more, and the last entry is delete
        // for the owner and leave for everyone else.
        val actions = mutableListOf("Участники", "Пригласить", "Уведомления")
        if (c.canManage) {
            actions += listOf("Новый раздел", "Настройки сообщества")
        }
        actions += if (c.myRole == "owner") "Удалить сообщество" else "Выйти из сообщества"

        AlertDialog.Builder(this)
            .setTitle("${c.icon} ${c.title}")
            .setItems(actions.toTypedArray()) { _, i ->
                when (actions[i]) {
                    "Участники" -> startActivity(
                        Intent(this, MembersActivity::class.java)
                            .putExtra("community_id", c.id)
                            .putExtra("title", c.title)
                            .putExtra("my_role", c.myRole)
                    )
                    "Пригласить" -> CommunityDialogs.invite(this, c)
                    "Новый раздел" -> CommunityDialogs.newSection(this, c, icons) { load() }
                    "Настройки сообщества" -> CommunityDialogs.settings(this, c, icons) { load() }
                    "Уведомления" -> CommunityDialogs.notifyMode(this, c) { load() }
                    "Выйти из сообщества" -> confirmLeave(c)
                    "Удалить сообщество" -> confirmDelete(c)
                }
            }
            .show()
    }

    private fun confirmDelete(c: CommunityDto) {
        AlertDialog.Builder(this)
            .setTitle("Удалить «${c.title}»?")
            .setMessage("Разделы и все сообщения будут удалены у всех участников.")
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Удалить") { _, _ ->
                lifecycleScope.launch {
                    val r = runCatching { Api.service.deleteCommunity(c.id) }.getOrNull()
                    // On failure, the toast shows apiError's text when a response arrived, or the
                    // generic text when the request threw.
                    if (r?.isSuccessful == true) load() else toast(r?.let { apiError(it) } ?: "Не вышло")
                }
            }
            .show()
    }

    private fun confirmLeave(c: CommunityDto) {
        AlertDialog.Builder(this)
            .setTitle("Выйти из «${c.title}»?")
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Выйти") { _, _ ->
                lifecycleScope.launch {
                    val r = runCatching { Api.service.leaveCommunity(c.id) }.getOrNull()
                    // A successful leave reloads the list, so the community disappears without a
                    // manual refresh.
                    if (r?.isSuccessful == true) load() else toast(r?.let { apiError(it) } ?: "Не вышло")
                }
            }
            .show()
    }

    private fun logout() = signOut()

    /** Все ли «обязательные» разрешения даны — иначе показываем баннер-предупреждение. */
    private fun refreshReadiness() {
        // The banner is hidden only when all three checks pass.
        viewBinding.readinessBanner.visibility =
            if (notificationsEnabled() && batteryUnrestricted() && LockScreenCalls.ready(this)) View.GONE else View.VISIBLE
    }

    private fun notificationsEnabled(): Boolean =
        NotificationManagerCompat.from(this).areNotificationsEnabled()

    /** Исключено ли приложение из оптимизации батареи. */
    private fun batteryUnrestricted(): Boolean {
        // If PowerManager is not available, the battery check counts as passed.
        val pm = getSystemService(PowerManager::class.java) ?: return true
        return pm.isIgnoringBatteryOptimizations(packageName)
    }

    private fun checkUpdate() {
        lifecycleScope.launch {
            val newer = Updater.available(this@MainActivity)
            // The banner's visibility is set after every check, so it hides again once the update
            // is no longer newer.
            viewBinding.updateBanner.visibility = if (newer) View.VISIBLE else View.GONE
        }
    }

    /** Регистрирует устройство на сервере. */
    private fun registerDevice() {
        // Runs on the IO dispatcher, and both the result and any failure are ignored.
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching {
                Api.service.registerDevice(
                    DeviceRequest(
                        deviceId = Devices.id(this@MainActivity),
                        appVersion = Updater.currentVersion(this@MainActivity),
                        model = "${Build.MANUFACTURER} ${Build.MODEL}",
                    )
                )
            }
        }
    }

    private fun applyPendingInvite() {
        // consume returns null when no invite is pending, and then nothing happens.
        val code = InviteActivity.consume(this) ?: return
        lifecycleScope.launch {
            val r = runCatching { Api.service.joinByInvite(code) }.getOrNull()
            if (r?.isSuccessful == true) {
                val body = r.body()
                // A "pending" status shows the server's message or a default; otherwise the toast
                // names the joined community, with an empty title if the body lacks one.
                toast(
                    if (body?.status == "pending") body.message ?: "Заявка отправлена"
                    else "Вы в сообществе «${body?.community?.title ?: ""}»"
                )
                load()
            } else {
                toast(r?.let { apiError(it) } ?: "Ссылка-приглашение не сработала")
            }
        }
    }

    private fun toast(text: String) =
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}

/** Signs out on this device and opens the sign-in screen: the home list on a 401, the profile's "Выйти". */
internal fun Activity.signOut() {
    // Local session data, cached labels and contacts are cleared, and the socket and service are
    // stopped before the sign-in screen opens.
    Session.clear(this)
    SectionTitles.clear(this)
    Contacts.clear(this)
    SocketBus.shutdown()
    ConnectionService.stop(this)
    // CLEAR_TASK with NEW_TASK drops the whole back stack, so the back button cannot return to a
    // signed-in screen.
    startActivity(
        Intent(this, LoginActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        )
    )
    finish()
}
