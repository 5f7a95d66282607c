package ru.torrotia.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.torrotia.app.net.Api
import ru.torrotia.app.net.ContactsMatchRequest

/**
 * Показ имён из телефонной книги поверх никнеймов.
 * Номера с телефонов нигде не отображаются — только имя из книги.
 * Для сверки на сервер уходит список нормализованных номеров.
 */
object Contacts {
    private const val PREFS = "torrotia_contacts"
    private const val KEY_PREFIX = "name_"
    private const val KEY_SYNCED = "synced_at"
    private const val RESYNC_MS = 24 * 60 * 60 * 1000L

    private val names = HashMap<Long, String>() // userId → имя из книги
    private var loaded = false

    fun granted(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED

    /** Имя из книги, если есть; иначе — ник как пришёл. */
    fun display(ctx: Context, userId: Long, nickname: String?): String {
        ensureLoaded(ctx)
        val own = names[userId]
        return if (!own.isNullOrBlank()) own else (nickname ?: "")
    }

    private fun ensureLoaded(ctx: Context) {
        if (loaded) return
        loaded = true
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).all.forEach { (key, value) ->
            if (key.startsWith(KEY_PREFIX) && value is String) {
                val uid = key.removePrefix(KEY_PREFIX).toLongOrNull()
                if (uid != null) names[uid] = value
            }
        }
    }

    /**
     * Сверить телефонную книгу с сервером, если есть разрешение и прошли сутки
     * с прошлого синка (или force). Тяжёлое чтение ContentProvider — на IO.
     */
    suspend fun sync(ctx: Context, force: Boolean = false) {
        if (!granted(ctx)) return
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val last = prefs.getLong(KEY_SYNCED, 0L)
        if (!force && System.currentTimeMillis() - last < RESYNC_MS) return

        val phoneMap = withContext(Dispatchers.IO) { readPhoneBook(ctx) }
        // Returning here, or on a failed or unsuccessful request, leaves synced_at unchanged, so
        // the next call tries again.
        if (phoneMap.isEmpty()) return

        // phoneMap содержит только номера вида E.164 ('+' + цифры).
        val contacts = phoneMap.keys.toList()
        val resp = runCatching {
            Api.service.matchContacts(ContactsMatchRequest(contacts))
        }.getOrNull() ?: return
        if (!resp.isSuccessful) return

        ensureLoaded(ctx)
        // Names are only added or overwritten, so users no longer matched keep their stored name.
        val edit = prefs.edit()
        for (m in resp.body()?.matches.orEmpty()) {
            val user = m.user ?: continue
            // The returned phone must equal a normalized key exactly, or the match is skipped.
            val name = phoneMap[m.phone] ?: continue
            names[user.id] = name
            edit.putString(KEY_PREFIX + user.id, name)
        }
        edit.putLong(KEY_SYNCED, System.currentTimeMillis())
        edit.apply()
    }

    /** телефон(E.164) → имя контакта из телефонной книги. Номера не пишем в лог/UI. */
    private fun readPhoneBook(ctx: Context): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
        )
        // Any failure from the query or cursor is swallowed, leaving the entries read so far.
        runCatching {
            ctx.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null,
            )?.use { c ->
                val numCol = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                val nameCol = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                // Stops at 2000 distinct normalized numbers, not 2000 rows.
                while (c.moveToNext() && out.size < 2000) {
                    val raw = c.getString(numCol)?.trim().orEmpty()
                    val name = c.getString(nameCol)?.trim().orEmpty()
                    if (raw.isNotBlank() && name.isNotBlank()) {
                        val normalized = normalize(raw)
                        // The first contact seen for a number keeps it, and later duplicates are
                        // ignored.
                        if (normalized.isNotBlank()) out.putIfAbsent(normalized, name)
                    }
                }
            }
        }
        return out
    }

    /** Приводит номер к E.164 ('+' + цифры). */
    private fun normalize(raw: String): String {
        val digits = raw.filter { it.isDigit() }
        return when {
            // Branch order matters: 11-digit numbers starting with 8 or 7 must be caught before
            // the 10..15 branch. Example: "8 (912) 345-67-89" gives 89123456789, then
            // "+79123456789".
            digits.length == 11 && digits.startsWith("8") -> "+7" + digits.drop(1) // 8XXXXXXXXXX → +7…
            digits.length == 11 && digits.startsWith("7") -> "+$digits" // 7XXXXXXXXXX → +7…
            // Exactly 10 digits always gets "+7". Lengths outside 10..15 return "", which the
            // caller drops.
            digits.length == 10 -> "+7$digits"                           // XXXXXXXXXX → +7…
            digits.length in 10..15 -> "+$digits"                        // уже с кодом страны
            else -> ""
        }
    }

    /** Сбросить кэш/прогресс. */
    fun clear(ctx: Context) {
        names.clear()
        // Wiping prefs also drops synced_at, so the next sync runs even without force.
        loaded = false
        runCatching { ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply() }
    }
}
