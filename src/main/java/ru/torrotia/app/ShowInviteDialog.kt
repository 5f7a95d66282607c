/*
 * Gets an invite link for community c and shows it in a dialog with copy, share and close buttons.
 * It first reuses the first valid invite the server lists. Only if there is none does it ask the
 * server to create one. If neither step yields an invite, it shows a toast and no dialog appears.
 */
package ru.torrotia.app

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import ru.torrotia.app.net.Api
import ru.torrotia.app.net.CommunityDto
import ru.torrotia.app.net.CreateInviteRequest

/** Берёт действующую ссылку-приглашение в сообщество (или создаёт новую) и показывает диалог, где её можно скопировать или отправить. */
suspend fun showInviteDialog(activity: AppCompatActivity, c: CommunityDto) {
    // A thrown error, a missing body or no valid entry all give null here, and null leads to the
    // create request.
    val existing = runCatching { Api.service.invites(c.id) }.getOrNull()
        ?.body()?.invites?.firstOrNull { it.isValid }
    // The create request is built with default arguments and is sent only when no reusable invite
    // was found.
    val invite = existing ?: runCatching { Api.service.createInvite(c.id, CreateInviteRequest()) }
        .getOrNull()?.body()?.invite
    if (invite == null) {
        toast(activity, "Не удалось получить ссылку — приглашать может администратор")
        return
    }
    AlertDialog.Builder(activity)
        .setTitle("Пригласить в «${c.title}»")
        .setMessage("Отправьте эту ссылку в любой мессенджер или соцсеть — по ней человек попадёт сразу в сообщество.\n\n${invite.url}")
        .setNeutralButton("Скопировать") { _, _ ->
            val cm = activity.getSystemService(ClipboardManager::class.java)
            // If no clipboard service is returned, the safe call skips copying.
            cm?.setPrimaryClip(ClipData.newPlainText("torrotia", invite.url))
            toast(activity, "Ссылка скопирована")
        }
        .setPositiveButton("Поделиться") { _, _ ->
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, "Заходите в «${c.title}» — ${invite.url}")
            }
            // The chooser lets the user pick the target app for the plain-text share intent.
            activity.startActivity(Intent.createChooser(send, "Поделиться приглашением"))
        }
        .setNegativeButton("Закрыть", null)
        .show()
}
