/*
 * Loads one user by id from the server and shows a compact profile dialog built entirely in code.
 * The flow is show, then a network request in the activity's lifecycleScope, then render, which
 * builds the dialog; its "Написать" button leads to openChat. If the user id is zero, nothing is
 * shown; if it is the signed-in user's own id, ProfileActivity opens instead. openChat reuses the
 * conversation id carried by the profile, or creates a conversation on the server first.
 */
package ru.torrotia.app

import android.content.Intent
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

import ru.torrotia.app.net.Api
import ru.torrotia.app.net.CreateConvRequest
import ru.torrotia.app.net.Session
import ru.torrotia.app.net.UserDto
import ru.torrotia.app.net.apiError

/**
 * Карточка пользователя: мини-профиль с общими сообществами и кнопкой «Написать».
 */
object ProfileCard {

    fun show(activity: AppCompatActivity, userId: Long) {
        // A zero id counts as no user, so the call returns without any feedback.
        if (userId == 0L) return
        // Это ты сам — вместо карточки показываем экран своего профиля.
        if (userId == Session.meId) {
            activity.startActivity(Intent(activity, ProfileActivity::class.java))
            return
        }
        // The request runs in the activity's lifecycleScope, so it is cancelled if the activity is
        // destroyed before the response arrives.
        activity.lifecycleScope.launch {
            // runCatching turns a thrown network error into null, so a failed call and a missing
            // body both reach the error branch below.
            val resp = runCatching { Api.service.user(userId) }.getOrNull()
            val u = resp?.body()?.user
            if (u == null) {
                // If a response arrived, its text from apiError is shown; the fixed fallback is
                // used when the call threw or apiError gives null.
                toast(activity, resp?.let { apiError(it) } ?: "Не удалось открыть профиль")
                return@launch
            }
            render(activity, u)
        }
    }

    private fun render(activity: AppCompatActivity, u: UserDto) {
        val dp = activity.resources.displayMetrics.density
        // Converts dp to pixels and truncates the result, e.g. at density 1.5, px(3) gives 4.5,
        // which becomes 4.
        fun px(v: Int) = (v * dp).toInt()

        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(20), px(16), px(20), 0)
        }
        // аватар
        body.addView(TextView(activity).apply {
            layoutParams = LinearLayout.LayoutParams(px(72), px(72)).apply { gravity = Gravity.CENTER_HORIZONTAL }
            background = ContextCompat.getDrawable(activity, R.drawable.avatar_circle)
            gravity = Gravity.CENTER; textSize = 30f
            setTextColor(ContextCompat.getColor(activity, R.color.white))
            AvatarPicker.bind(this, u.nickname, u.avatar)
        })
        // ник
        body.addView(TextView(activity).apply {
            text = Contacts.display(context, u.id, u.nickname)
            textSize = 19f; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, px(10), 0, 0)
            setTextColor(ContextCompat.getColor(activity, R.color.text))
        })
        // статус
        body.addView(TextView(activity).apply {
            // An offline user shows relative last-seen text, which is empty when no usable
            // timestamp is known.
            text = if (u.online) "в сети" else lastSeen(u.lastSeen)
            textSize = 13f; gravity = Gravity.CENTER_HORIZONTAL
            setTextColor(ContextCompat.getColor(activity, R.color.muted))
        })
        // о себе
        if (u.bio.isNotBlank()) {
            body.addView(TextView(activity).apply {
                text = u.bio; textSize = 14f
                setPadding(0, px(12), 0, 0)
                setTextColor(ContextCompat.getColor(activity, R.color.text))
            })
        }
        // общие сообщества
        if (u.communities.isNotEmpty()) {
            body.addView(TextView(activity).apply {
                text = "ОБЩИЕ СООБЩЕСТВА"
                textSize = 11f; setPadding(0, px(16), 0, px(4))
                setTextColor(ContextCompat.getColor(activity, R.color.muted))
            })
            u.communities.forEach { c ->
                body.addView(TextView(activity).apply {
                    text = buildString {
                        append("${c.icon} ${c.title}")
                        // Plain members get no suffix; any other role is labelled through
                        // roleName.
                        if (c.role != "member") append(" · ${roleName(c.role)}")
                    }
                    textSize = 14f; setPadding(0, px(6), 0, px(6))
                    setTextColor(ContextCompat.getColor(activity, R.color.text))
                })
            }
        }

        // The body sits inside a ScrollView so that a long community list can scroll within the
        // dialog.
        AlertDialog.Builder(activity)
            .setView(ScrollView(activity).apply { addView(body) })
            .setNegativeButton("Закрыть", null)
            .setPositiveButton("Написать") { _, _ -> openChat(activity, u) }
            .show()
    }

    private fun openChat(activity: AppCompatActivity, u: UserDto) {
        // A nonzero conversationId means a conversation already exists, so the chat opens without
        // a network call.
        if (u.conversationId != 0L) {
            activity.startActivity(Intent(activity, ChatActivity::class.java)
                .putExtra("conversation_id", u.conversationId)
                .putExtra("peer_id", u.id).putExtra("title", u.nickname))
            return
        }
        activity.lifecycleScope.launch {
            // A thrown error or an empty body both yield null here and show the toast.
            val r = runCatching { Api.service.createConversation(CreateConvRequest(u.id)) }
                .getOrNull()?.body()
            if (r == null) { toast(activity, "Не удалось открыть беседу"); return@launch }
            // Sends the same extras as the direct path, but the conversation id comes from the
            // server response.
            activity.startActivity(Intent(activity, ChatActivity::class.java)
                .putExtra("conversation_id", r.conversationId)
                .putExtra("peer_id", u.id).putExtra("title", u.nickname))
        }
    }

    /**
     * Any role string not listed here, including unknown ones, is labelled as an ordinary
     * participant.
     */
    private fun roleName(role: String) = when (role) {
        "owner" -> "владелец"
        "admin" -> "администратор"
        "moderator" -> "модератор"
        else -> "участник"
    }

    /** ISO-время последнего визита → «был(а) только что / N мин / ч / дн назад». */
    private fun lastSeen(iso: String?): String {
        if (iso.isNullOrBlank()) return ""
        return runCatching {
            // The pattern has no fractional seconds or zone, so the text is read as UTC.
            val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            // Drops everything from the first dot, e.g. "...T10:15:30.250Z" becomes
            // "...T10:15:30", so the pattern can match.
            val ts = f.parse(iso.substringBefore('.'))?.time ?: return@runCatching ""
            // Whole minutes by integer division, e.g. 150 gives "2 ч" and 3000 gives "2 дн"; a
            // future timestamp gives a negative count and therefore "только что".
            val min = (System.currentTimeMillis() - ts) / 60000
            when {
                min < 1 -> "был(а) только что"
                min < 60 -> "был(а) $min мин назад"
                min < 24 * 60 -> "был(а) ${min / 60} ч назад"
                else -> "был(а) ${min / (24 * 60)} дн назад"
            }
        }.getOrDefault("")
    }
}
