/*
 * Shows a community's member list and lets the current user act on members according to the role
 * passed in the starting intent. onCreate reads the community id, role and title from extras, then
 * load fetches active members, plus pending join requests when the role can manage, and rebuilds
 * the list container as section headers and rows. Each row's action button opens either an
 * approve/reject dialog for requests or a per-member menu whose entries depend on the role.
 * Moderation, request and role actions call load again on success, so the screen re-renders from
 * fresh server data rather than patching single rows.
 */
package ru.torrotia.app

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import retrofit2.Response
import ru.torrotia.app.databinding.ActivityMembersBinding
import ru.torrotia.app.databinding.ItemHintBinding
import ru.torrotia.app.databinding.ItemMemberBinding
import ru.torrotia.app.net.Api
import ru.torrotia.app.net.CreateConvRequest
import ru.torrotia.app.net.GenericResponse
import ru.torrotia.app.net.MemberDto
import ru.torrotia.app.net.MuteRequest
import ru.torrotia.app.net.ReasonRequest
import ru.torrotia.app.net.RoleRequest
import ru.torrotia.app.net.Session
import ru.torrotia.app.net.apiError

class MembersActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMembersBinding
    /**
     * Defaults to 0 when the "community_id" extra is absent, and requests are then sent with that
     * 0.
     */
    private var communityId = 0L
    private var myRole = "member"
    /**
     * Owners and admins manage pending requests and role changes, while moderators only get the
     * moderation items through canModerate; any other role string counts as neither.
     */
    private val canManage get() = myRole == "owner" || myRole == "admin"
    private val canModerate get() = canManage || myRole == "moderator"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMembersBinding.inflate(layoutInflater); setContentView(binding.root)
        communityId = intent.getLongExtra("community_id", 0)
        myRole = intent.getStringExtra("my_role") ?: "member"
        binding.title.text = intent.getStringExtra("title") ?: "Участники"
        binding.back.setOnClickListener { finish() }
        load()
    }

    private fun load() {
        lifecycleScope.launch {
            // The two requests run one after the other, and a thrown exception becomes null
            // through runCatching. The pending list is fetched only for managers, and its failure
            // is silently treated as having no requests.
            val active = runCatching { Api.service.members(communityId) }.getOrNull()
            val pending = if (canManage) runCatching { Api.service.members(communityId, "pending") }.getOrNull() else null
            // Only the active-members result decides failure: a network error shows the generic
            // message, and an unsuccessful response shows the apiError text.
            if (active == null || !active.isSuccessful) { toast(this@MembersActivity, active?.let { apiError(it) } ?: "Не удалось загрузить участников"); return@launch }
            // Cleared only after a successful fetch, so a failed reload keeps the previous rows on
            // screen.
            binding.list.removeAllViews()
            val inf = LayoutInflater.from(this@MembersActivity)
            // Pending entries come first under their own header, which is left out when the list
            // is empty or could not be loaded.
            val reqs = pending?.body()?.members.orEmpty()
            if (reqs.isNotEmpty()) {
                binding.list.addView(header(inf, "Заявки на вступление"))
                reqs.forEach { binding.list.addView(row(inf, it, pending = true)) }
            }
            binding.list.addView(header(inf, "Участники"))
            active.body()?.members.orEmpty().forEach { binding.list.addView(row(inf, it, pending = false)) }
        }
    }

    /**
     * Section header built from the hint item layout, upper-cased and shrunk to 11sp;
     * attachToParent is false because load adds the view itself.
     */
    private fun header(inf: LayoutInflater, text: String) =
        ItemHintBinding.inflate(inf, binding.list, false).also { it.text.text = text.uppercase(); it.text.textSize = 11f }.root

    /**
     * The shown name goes through Contacts.display, so it may differ from the nickname, and the
     * same name is handed to the avatar binder. Unknown role values are labelled as a plain
     * member.
     */
    private fun row(inf: LayoutInflater, m: MemberDto, pending: Boolean): View {
        val row = ItemMemberBinding.inflate(inf, binding.list, false)
        val name = Contacts.display(this, m.id, m.nickname)
        AvatarPicker.bind(row.avatar, name, m.avatar)
        row.name.text = name
        val roleLabel = when (m.role) { "owner" -> "владелец"; "admin" -> "администратор"; "moderator" -> "модератор"; else -> "участник" }
        row.role.text = buildString { append(roleLabel); if (m.muted) append(" · мьют"); if (m.online) append(" · в сети") }
        row.name.setOnClickListener { ProfileCard.show(this, m.id) }
        row.avatar.setOnClickListener { ProfileCard.show(this, m.id) }
        // The action button is hidden on the current user's own row, so the menu never opens on
        // oneself.
        row.action.visibility = if (m.id == Session.meId) View.GONE else View.VISIBLE
        row.action.setOnClickListener {
            if (pending) decideRequest(m) else memberMenu(m)
        }
        row.action.text = if (pending) "Решить" else "⋮"
        return row.root
    }

    /**
     * Item index 0 approves and 1 rejects; on success the whole list is reloaded.
     */
    private fun decideRequest(m: MemberDto) {
        AlertDialog.Builder(this).setTitle(m.nickname)
            .setItems(arrayOf("Принять", "Отклонить")) { _, i ->
                lifecycleScope.launch {
                    val r = runCatching {
                        if (i == 0) Api.service.approve(communityId, m.id) else Api.service.reject(communityId, m.id)
                    }.getOrNull()
                    if (r == null || !r.isSuccessful) toast(this@MembersActivity, r?.let { apiError(it) } ?: "Не получилось") else load()
                }
            }.show()
    }

    /**
     * The menu is built conditionally and the click handler dispatches on the label text, not the
     * index, so the labels in the when must match the ones added here exactly. Owner rows get no
     * moderation items, and the mute item toggles on m.muted, sending 60 to mute or 0 to unmute.
     */
    private fun memberMenu(m: MemberDto) {
        val items = mutableListOf("Написать")
        if (canModerate && m.role != "owner") {
            items += if (m.muted) "Снять мьют" else "Мьют на час"
            items += "Исключить"
            items += "Закрыть доступ"
        }
        if (canManage && m.role != "owner") items += "Изменить роль"
        // Only owners see the transfer item, and unlike the other items it is not blocked on owner
        // rows.
        if (myRole == "owner") items += "Передать владение"
        AlertDialog.Builder(this).setTitle(m.nickname)
            .setItems(items.toTypedArray()) { _, i ->
                when (items[i]) {
                    "Написать" -> openDm(m)
                    "Исключить" -> confirm("Исключить ${m.nickname}?") { act { Api.service.kick(communityId, m.id) } }
                    "Мьют на час" -> act { Api.service.mute(communityId, m.id, MuteRequest(60)) }
                    "Снять мьют" -> act { Api.service.mute(communityId, m.id, MuteRequest(0)) }
                    "Закрыть доступ" -> confirm("Закрыть ${m.nickname} доступ в сообщество?") {
                        act { Api.service.ban(communityId, m.id, ReasonRequest()) }
                    }
                    "Изменить роль" -> changeRole(m)
                    "Передать владение" -> confirm("Передать владение ${m.nickname}? Вы станете администратором.") {
                        lifecycleScope.launch {
                            val r = runCatching { Api.service.transferOwner(communityId, m.id) }.getOrNull()
                            if (r == null || !r.isSuccessful) toast(this@MembersActivity, r?.let { apiError(it) } ?: "Не получилось")
                            else { myRole = "admin"; load() }
                        }
                    }
                }
            }.show()
    }

    /**
     * Preselects the member's current role; an owner or unknown role gives index -1, which is
     * coerced to the first entry. Picking any entry, even the current one, dismisses the dialog
     * and sends setRole.
     */
    private fun changeRole(m: MemberDto) {
        val roles = listOf("member" to "участник", "moderator" to "модератор", "admin" to "администратор")
        AlertDialog.Builder(this).setTitle("Роль ${m.nickname}")
            .setSingleChoiceItems(roles.map { it.second }.toTypedArray(), roles.indexOfFirst { it.first == m.role }.coerceAtLeast(0)) { di, i ->
                di.dismiss(); act { Api.service.setRole(communityId, m.id, RoleRequest(roles[i].first)) }
            }.show()
    }

    private fun openDm(m: MemberDto) {
        lifecycleScope.launch {
            // A thrown error or a missing body both lead to the failure toast; otherwise the
            // body's conversationId is passed to ChatActivity together with the peer id and
            // nickname.
            val conv = runCatching { Api.service.createConversation(CreateConvRequest(m.id)) }.getOrNull()?.body()
            if (conv == null) { toast(this@MembersActivity, "Не удалось открыть беседу"); return@launch }
            startActivity(Intent(this@MembersActivity, ChatActivity::class.java)
                .putExtra("conversation_id", conv.conversationId).putExtra("peer_id", m.id).putExtra("title", m.nickname))
        }
    }

    /**
     * Runs the action only on the positive button; cancel just closes the dialog.
     */
    private fun confirm(text: String, action: () -> Unit) =
        AlertDialog.Builder(this).setMessage(text).setNegativeButton("Отмена", null).setPositiveButton("Да") { _, _ -> action() }.show()

    // Runs a moderation request and reloads the list on success.
    private fun act(call: suspend () -> Response<GenericResponse>) {
        lifecycleScope.launch {
            // Exceptions from the call become null and give the generic message, while an error
            // response gets its text from apiError.
            val r = runCatching { call() }.getOrNull()
            if (r == null || !r.isSuccessful) toast(this@MembersActivity, r?.let { apiError(it) } ?: "Не получилось")
            else load()
        }
    }
}
