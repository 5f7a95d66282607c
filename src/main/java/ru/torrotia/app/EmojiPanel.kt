/*
 * Shows and hides an emoji picker in place of the soft keyboard, filling a tab strip and an
 * eight-column grid from a catalog of named categories. Opening the panel first tries the catalog
 * cached in shared preferences, and otherwise fetches it in the activity's lifecycle scope and
 * caches the result as JSON. render builds one tab per section, with a Recent section always in
 * front. select copies the chosen section into the cells list that the adapter reads. Tapping a
 * cell writes the emoji into the input field and moves it to the front of a persisted recent list.
 */
package ru.torrotia.app

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import ru.torrotia.app.net.Api

/**
 * The full emoji picker: category tabs + a grid of emoji.
 *
 * The catalog is fetched once and cached; the first tab holds the recently
 * used emoji, the rest are the catalog's own categories.
 */
class EmojiPanel(
    private val activity: AppCompatActivity,
    private val panel: View,
    private val tabs: LinearLayout,
    private val grid: RecyclerView,
    private val input: EditText,
) {
    /** What the tab strip acts on: name → emoji. Filled lazily on first open. */
    private var categories: List<Pair<String, List<String>>> = emptyList()

    /** The emoji currently shown in the grid. */
    private val cells = mutableListOf<String>()

    /**
     * The adapter reads cells directly, so later updates only refill that list and notify the
     * adapter.
     */
    init {
        grid.layoutManager = GridLayoutManager(activity, COLUMNS)
        grid.adapter = Adapter()

        // Tapping the field closes the panel, like any keyboard would.
        input.setOnClickListener { if (isOpen()) hide() }
    }

    fun isOpen() = panel.visibility == View.VISIBLE

    fun toggle() = if (isOpen()) hide() else show()

    fun hide() {
        panel.visibility = View.GONE
    }

    private fun show() {
        hideKeyboard(input)
        panel.visibility = View.VISIBLE
        // Preferences are parsed only while categories is still empty, so a successful load is not
        // read again.
        if (categories.isEmpty()) categories = loadCached()

        // Nothing cached: fetch now. If that fails, close and say so.
        if (categories.isEmpty()) activity.lifecycleScope.launch {
            // A failed call, a missing body or a category with no emoji all collapse to an empty
            // result; for example, three categories of which one is empty yield two pairs.
            val fetched = runCatching { Api.service.emoji() }
                .getOrNull()?.body()?.categories.orEmpty()
                .filter { it.emoji.isNotEmpty() }
                .map { it.name to it.emoji }

            if (fetched.isEmpty()) {
                hide()
                toast(activity, "Набор эмодзи не загрузился — нужен интернет")
                return@launch
            }
            saveCached(fetched)
            categories = fetched
            // The panel may have been closed while the request ran; rendering is then skipped, but
            // the categories are kept for the next open.
            if (isOpen()) render()
        }
        else render()
    }

    // ── tabs ────────────────────────────────────────────────────────────

    /** Recently used comes first, then the catalog's own categories. */
    private fun sections(): List<Pair<String, List<String>>> =
        listOf(RECENT_NAME to recent()) + categories

    private val tabViews = mutableListOf<TextView>()

    private fun render() {
        val sections = sections()
        // Start on the first catalog tab when Recent is empty.
        val open = if (sections.first().second.isEmpty()) 1 else 0

        // Tabs are rebuilt on every render, and tabViews keeps the same order as sections, so a
        // tab's index maps straight to its section.
        tabs.removeAllViews()
        tabViews.clear()
        sections.forEachIndexed { index, (name, emoji) ->
            val face = if (index == 0) RECENT_ICON else emoji.firstOrNull() ?: "•"
            val cell = TextView(activity).apply {
                text = face
                textSize = 20f
                gravity = Gravity.CENTER
                setPadding(PAD, PAD, PAD, PAD)
                setOnClickListener { select(index) }
            }
            tabViews += cell
            tabs.addView(cell)
        }
        select(open)
    }

    /** Shows the section at [index] in the grid and dims every other tab. */
    private fun select(index: Int) {
        val sections = sections()
        // An out-of-range index is ignored and leaves the grid as it was.
        if (index !in sections.indices) return
        // Full opacity marks the selected tab; remember reads this alpha to tell whether Recent is
        // showing.
        tabViews.forEachIndexed { i, view -> view.alpha = if (i == index) 1f else 0.45f }
        cells.clear()
        cells += sections[index].second
        grid.adapter?.notifyDataSetChanged()
        grid.scrollToPosition(0)
    }

    // ── grid ────────────────────────────────────────────────────────────

    private inner class Adapter : RecyclerView.Adapter<Adapter.Cell>() {

        inner class Cell(val view: TextView) : RecyclerView.ViewHolder(view)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Cell(
            TextView(parent.context).apply {
                textSize = 24f
                gravity = Gravity.CENTER
                setPadding(0, PAD, 0, PAD)
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
            },
        )

        override fun getItemCount() = cells.size

        override fun onBindViewHolder(holder: Cell, position: Int) {
            val emoji = cells[position]
            holder.view.text = emoji
            // The listener is set again on each bind, because a recycled holder would otherwise
            // insert the emoji it showed before.
            holder.view.setOnClickListener { insert(emoji) }
        }
    }

    private fun insert(emoji: String) {
        // Replaces the selection, or inserts at the caret.
        val start = input.selectionStart.coerceAtLeast(0)
        val end = input.selectionEnd.coerceAtLeast(0)
        input.text.replace(minOf(start, end), maxOf(start, end), emoji)
        remember(emoji)
    }

    // ── caching ─────────────────────────────────────────────────────────

    private fun prefs() = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun recent(): List<String> = readArray(prefs().getString(KEY_RECENT, null))

    private fun remember(emoji: String) {
        // For example, with recent [a, b, c], tapping b gives [b, a, c]; past RECENT_MAX entries,
        // the oldest are dropped.
        val list = (listOf(emoji) + recent().filterNot { it == emoji }).take(RECENT_MAX)
        prefs().edit().putString(KEY_RECENT, JSONArray(list).toString()).apply()
        // The Recent tab re-sorts by recency; reflect it if it's showing.
        if (tabViews.isNotEmpty() && tabViews[0].alpha == 1f) select(0)
    }

    private fun loadCached(): List<Pair<String, List<String>>> {
        val raw = prefs().getString(KEY_CATALOG, null) ?: return emptyList()
        // Malformed JSON yields an empty list, so show falls back to fetching.
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { i ->
                val o = array.getJSONObject(i)
                val emoji = readArray(o.optJSONArray("emoji")?.toString())
                // Entries without emoji are dropped, matching the filter on fetched data.
                if (emoji.isEmpty()) null else o.optString("name") to emoji
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Writes the same name and emoji object shape that loadCached reads back.
     */
    private fun saveCached(cats: List<Pair<String, List<String>>>) {
        val array = JSONArray()
        cats.forEach { (name, emoji) ->
            array.put(JSONObject().put("name", name).put("emoji", JSONArray(emoji)))
        }
        prefs().edit().putString(KEY_CATALOG, array.toString()).apply()
    }

    /**
     * Null or unparsable input gives an empty list instead of throwing.
     */
    private fun readArray(raw: String?): List<String> = runCatching {
        val array = JSONArray(raw ?: return emptyList())
        (0 until array.length()).map { array.getString(it) }
    }.getOrDefault(emptyList())

    private companion object {
        // PAD is passed straight to setPadding, which takes pixels.
        const val COLUMNS = 8
        const val PAD = 16
        const val PREFS = "torrotia_emoji"
        const val KEY_RECENT = "recent"
        const val KEY_CATALOG = "catalog"
        const val RECENT_MAX = 24
        const val RECENT_NAME = "Недавние"
        const val RECENT_ICON = "🕘"
    }
}
