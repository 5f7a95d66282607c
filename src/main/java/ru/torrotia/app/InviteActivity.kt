/*
 * Handles an invite link whose last path segment is the code. A blank code goes to the splash
 * screen. A signed-out user has the code saved and is sent to login. Otherwise the code is joined
 * at once. Every join outcome ends in openMain, and the companion keeps a single pending code in
 * private preferences.
 */
package ru.torrotia.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import ru.torrotia.app.net.Api
import ru.torrotia.app.net.Session
import ru.torrotia.app.net.apiError

/**
 * Обработчик ссылок-приглашений: последний сегмент пути — код приглашения.
 *
 * Если пользователь уже вошёл — вступаем сразу; если нет — запоминаем код
 * и открываем LoginActivity. Отложенный код забирается через [consume].
 */
class InviteActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // For a link whose path ends in /ABC, code is "ABC". A link with no data or no path gives
        // an empty string.
        val code = intent?.data?.lastPathSegment.orEmpty()
        if (code.isBlank()) {
            startActivity(Intent(this, SplashActivity::class.java)); finish(); return
        }
        // Сессия может быть ещё не загружена — пробуем поднять её перед проверкой входа.
        if (Session.meId == 0L) runCatching { Session.load(this) }
        // A zero meId after the load attempt counts as signed out.
        if (Session.meId == 0L) {
            remember(this, code)
            startActivity(Intent(this, LoginActivity::class.java)); finish(); return
        }
        join(code)
    }

    private fun join(code: String) {
        lifecycleScope.launch {
            val r = runCatching { Api.service.joinByInvite(code) }.getOrNull()
            val body = r?.body()
            when {
                // A pending join still needs approval, so the main screen opens only when the
                // dialog is dismissed, including through its button.
                r != null && r.isSuccessful && body?.status == "pending" ->
                    AlertDialog.Builder(this@InviteActivity)
                        .setMessage(body.message ?: "Заявка отправлена — ждите одобрения.")
                        .setOnDismissListener { openMain() }
                        .setPositiveButton("Понятно", null)
                        .show()
                r != null && r.isSuccessful -> {
                    toast(this@InviteActivity, "Вы в сообществе «${body?.community?.title.orEmpty()}»")
                    openMain()
                }
                else -> {
                    // r is null when the call threw, so only a response that was actually received
                    // goes through apiError.
                    toast(this@InviteActivity, r?.let { apiError(it) } ?: "Не удалось перейти по ссылке")
                    openMain()
                }
            }
        }
    }

    private fun openMain() {
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and drops the activities above
        // it, instead of stacking a new copy.
        startActivity(Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        finish()
    }

    companion object {
        private const val PREFS = "torrotia_invite"
        private const val KEY = "pending_code"

        fun remember(ctx: Context, code: String) {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, code).apply()
        }

        /** Забирает отложенный код приглашения (или null) и стирает его. */
        fun consume(ctx: Context): String? {
            val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val code = sp.getString(KEY, null)
            // Removing the code only when it is present makes it one-shot: a second call returns
            // null.
            if (code != null) sp.edit().remove(KEY).apply()
            return code
        }
    }
}
