/*
 * Handles content shared from other apps. It first makes sure a session exists, then collects the
 * shared stream URIs and text, and builds a list of destinations from two sources: sections of
 * active communities and personal conversations. It shows that list in a picker dialog and
 * forwards the chosen destination's ids, plus the shared content, to ChatActivity. Control runs
 * onCreate → chooseTarget → open, and every exit path ends in finish().
 */
package ru.torrotia.app

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import ru.torrotia.app.net.Api
import ru.torrotia.app.net.Session

/**
 * Прием «Поделиться» (ACTION_SEND / SEND_MULTIPLE) из других приложений.
 * Выбираем, куда отправить (сообщество → раздел или диалог), и переадресуем
 * в ChatActivity с полученными файлами и текстом.
 */
class ShareActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The stored session is loaded only when no user id is in memory; runCatching swallows a
        // load failure, so the next check alone decides whether to redirect.
        if (Session.meId == 0L) runCatching { Session.load(this) }
        if (Session.meId == 0L) {
            toast(this, "Сначала войдите в Чатмастер")
            startActivity(Intent(this, SplashActivity::class.java))
            finish()
            return
        }

        // Забираем вложения (одиночное и множественное) и текст, если приложение-источник его передало.
        val uris = ArrayList<Uri>()
        var text = ""
        when (intent?.action) {
            Intent.ACTION_SEND_MULTIPLE -> {
                // For SEND_MULTIPLE only the URI list is read and EXTRA_TEXT is ignored; any other
                // action leaves both empty and ends at the check below.
                intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.let { uris.addAll(it) }
            }
            Intent.ACTION_SEND -> {
                intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let { uris.add(it) }
                text = intent.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
            }
        }
        if (uris.isEmpty() && text.isBlank()) {
            toast(this, "Нечего отправлять")
            finish()
            return
        }
        chooseTarget(uris, text)
    }

    /** Строка-назначение диалога: раздел сообщества или личный диалог. */
    private data class Target(
        val label: String,
        val sectionId: Long = 0,
        val communityId: Long = 0,
        val conversationId: Long = 0,
        val peerId: Long = 0,
    )

    private fun chooseTarget(uris: List<Uri>, text: String) {
        lifecycleScope.launch {
            val targets = ArrayList<Target>()
            // Each request is wrapped in runCatching, so a network error or null body simply adds
            // no targets. Every section of a community whose status is "active" becomes one
            // target.
            runCatching { Api.service.communities() }.getOrNull()?.body()?.communities
                ?.filter { it.status == "active" }
                ?.forEach { c ->
                    c.sections.forEach { s ->
                        targets += Target("${c.icon} ${c.title} · ${s.title}", sectionId = s.id, communityId = c.id)
                    }
                }
            // Conversations are appended after the sections, so list order equals dialog order,
            // and the dialog's `which` index maps straight into targets.
            runCatching { Api.service.conversations() }.getOrNull()?.body()?.conversations?.forEach { c ->
                val name = c.peer?.nickname ?: "Беседа"
                // A missing peer gives peerId 0, and the label falls back to a generic name.
                targets += Target("✉ $name", conversationId = c.id, peerId = c.peer?.id ?: 0)
            }
            if (targets.isEmpty()) {
                toast(this@ShareActivity, "Пока некуда отправлять — вступите в сообщество")
                finish()
                return@launch
            }
            // With 3 URIs the title shows the count, with 1 it names a single file, and with 0
            // (text only) it is generic.
            val what = when {
                uris.size > 1 -> "Отправить ${uris.size} файла(ов) в…"
                uris.isNotEmpty() -> "Отправить файл в…"
                else -> "Отправить в…"
            }
            // Cancelling finishes the activity; picking an item calls open, which also finishes.
            AlertDialog.Builder(this@ShareActivity)
                .setTitle(what)
                .setItems(targets.map { it.label }.toTypedArray()) { _, which ->
                    open(targets[which], uris, text)
                }
                .setOnCancelListener { finish() }
                .show()
        }
    }

    /**
     * Ids that don't apply to the target's kind stay 0, so ChatActivity receives zeros for the
     * other destination type.
     */
    private fun open(t: Target, uris: List<Uri>, text: String) {
        val i = Intent(this, ChatActivity::class.java)
            .putExtra("section_id", t.sectionId)
            .putExtra("community_id", t.communityId)
            .putExtra("conversation_id", t.conversationId)
            .putExtra("peer_id", t.peerId)
            .putExtra("title", t.label)
            .putParcelableArrayListExtra("share_uris", ArrayList(uris))
            .putExtra("share_text", text)
        // Право чтения контент-URI выдаём и через ClipData со всеми вложениями.
        if (uris.isNotEmpty()) {
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The first URI creates the clip and the rest are added as items, so 3 URIs give 3
            // items. The read-grant flag then covers all of them.
            val clip = ClipData.newUri(contentResolver, "share", uris[0])
            uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
            i.clipData = clip
        }
        startActivity(i)
        finish()
    }
}
