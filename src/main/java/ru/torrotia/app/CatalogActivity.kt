/*
 * Lists public communities from the catalog endpoint and lets the user join one by tapping its
 * row. Each keystroke restarts a delayed query whose result replaces the whole list. A successful
 * join shows a status toast and closes the screen.
 */
package ru.torrotia.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.torrotia.app.databinding.ActivityCatalogBinding
import ru.torrotia.app.databinding.ItemCommunityBinding
import ru.torrotia.app.net.Api
import ru.torrotia.app.net.CommunityDto
import ru.torrotia.app.net.apiError

/** Каталог публичных сообществ: поиск и вступление. */
class CatalogActivity : AppCompatActivity() {

    private lateinit var b: ActivityCatalogBinding
    private var searchJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityCatalogBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.back.setOnClickListener { finish() }
        // A 300 ms pause before each query, so only the text left after typing stops is sent.
        b.search.doAfterTextChanged { search(it?.toString()?.trim().orEmpty(), 300) }
        // Initial load: an empty query with no pause.
        search("", 0)
    }

    /** Only the newest query is shown: the previous one is cancelled with its pause. */
    private fun search(q: String, pauseMs: Long) {
        // A superseded job cancelled during its delay never sends its request.
        searchJob?.cancel()
        searchJob = lifecycleScope.launch {
            delay(pauseMs)
            val r = runCatching { Api.service.catalog(q) }.getOrNull()
            // An error response shows the server's message through apiError; a thrown exception
            // shows the no-connection text.
            if (r?.isSuccessful != true) { toast(r?.let { apiError(it) } ?: "Нет связи с сервером"); return@launch }
            render(r.body()?.communities.orEmpty())
        }
    }

    private fun render(list: List<CommunityDto>) {
        b.list.removeAllViews()
        b.empty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        val inflater = LayoutInflater.from(this)
        list.forEach { c ->
            val row = ItemCommunityBinding.inflate(inflater, b.list, false)
            row.icon.text = c.icon
            row.title.text = c.title
            // A blank description is filtered out. For example, "" with 12 members shows only the
            // member count, and a description with 12 members gives both, joined by " · ".
            row.subtitle.text = listOf(c.description, "${c.membersCount} участников")
                .filter { it.isNotBlank() }.joinToString(" · ")
            // Rows here have no overflow menu.
            row.menu.visibility = View.GONE
            row.root.setOnClickListener { join(c) }
            b.list.addView(row.root)
        }
    }

    private fun join(c: CommunityDto) {
        lifecycleScope.launch {
            val r = runCatching { Api.service.joinCommunity(c.id) }.getOrNull()
            val body = r?.body()
            if (r?.isSuccessful != true) { toast(r?.let { apiError(it) } ?: "Не удалось вступить"); return@launch }
            toast(
                if (body?.status == "pending") body.message ?: "Заявка отправлена — ждём одобрения"
                else "Вы в сообществе «${c.title}»"
            )
            // Back to the home list, which reloads on resume and shows the community.
            finish()
        }
    }
}
