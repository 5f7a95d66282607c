package ru.torrotia.app

import android.content.Context

/**
 * Кэш «id раздела → название» в памяти и в SharedPreferences,
 * поэтому переживает перезапуск приложения.
 */
object SectionTitles {
    private const val PREFS = "torrotia_sections"
    private val cache = HashMap<Long, String>()

    /** Запомнить название раздела (вызывается, когда знаем id и имя). */
    fun remember(ctx: Context, sectionId: Long, title: String) {
        // Zero ids and blank titles are never stored, so of() returns "torrotia" for them.
        if (sectionId == 0L || title.isBlank()) return
        // An unchanged title skips the preferences write.
        if (cache[sectionId] == title) return
        cache[sectionId] = title
        runCatching {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(sectionId.toString(), title).apply()
        }
    }

    /** Название раздела или «torrotia», если ещё не запомнено. */
    fun of(ctx: Context, sectionId: Long): String {
        cache[sectionId]?.let { return it }
        val saved = runCatching {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(sectionId.toString(), null)
        }.getOrNull()
        // Only hits are cached; an unknown id reads preferences again on every call.
        if (saved != null) cache[sectionId] = saved
        return saved ?: "torrotia"
    }

    fun clear(ctx: Context) {
        // Clears both memory and disk, so later calls return "torrotia" until remember() runs again.
        cache.clear()
        runCatching { ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply() }
    }
}
