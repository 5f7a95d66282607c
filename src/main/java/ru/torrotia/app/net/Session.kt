/*
 * Keeps the signed-in user's id, nickname, email and avatar in memory and mirrors id, nickname and
 * email into the private "torrotia_session" preferences. save fills it from a UserDto, load
 * restores it at startup, and clear resets both memory and storage to 0, empty strings and null.
 */
package ru.torrotia.app.net

import android.content.Context

/** Кэш сессии (id/ник/email). Persistent — в SharedPreferences, переживает рестарт. */
object Session {
    var meId: Long = 0
    var meNick: String = ""
    var meEmail: String = ""
    var meAvatar: AvatarDto? = null

    /**
     * Only the three stored keys are read back here; meAvatar is in-memory only and is set by
     * save.
     */
    fun load(context: Context) {
        val p = context.getSharedPreferences("torrotia_session", Context.MODE_PRIVATE)
        meId = p.getLong("me_id", 0)
        meNick = p.getString("me_nick", "") ?: ""
        meEmail = p.getString("me_email", "") ?: ""
    }

    fun save(context: Context, user: UserDto) {
        meId = user.id
        meNick = user.nickname
        meAvatar = user.avatar
        // A blank email from the server keeps the previous value, so a user without an email does
        // not wipe the cached one.
        if (user.email.isNotBlank()) meEmail = user.email
        context.getSharedPreferences("torrotia_session", Context.MODE_PRIVATE)
            .edit()
            .putLong("me_id", meId)
            .putString("me_nick", meNick)
            .putString("me_email", meEmail)
            .apply()
    }

    fun clear(context: Context) {
        meId = 0
        meNick = ""
        meEmail = ""
        meAvatar = null
        context.getSharedPreferences("torrotia_session", Context.MODE_PRIVATE)
            .edit().clear().apply()
    }
}
