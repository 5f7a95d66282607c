/*
 * Searches users by query and lists their nicknames in a picker dialog. Picking one starts
 * conversation creation in the activity's lifecycle scope.
 */
package ru.torrotia.app

import android.app.AlertDialog

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

import ru.torrotia.app.net.Api

internal class FindPeopleAction(
    private val activity: AppCompatActivity,
    private val q: String,
    private val onPicked: (Long, Long) -> Unit
) {
    suspend fun run() {
        // Exceptions, missing bodies and null user lists all become an empty list, so each ends in
        // the same not-found toast.
        val users = runCatching { Api.service.search(q) }.getOrNull()?.body()?.users ?: emptyList()
        if (users.isEmpty()) { toast(activity, "Никого не нашлось"); return }
        AlertDialog.Builder(activity)
            .setItems(users.map { it.nickname }.toTypedArray()) { _, i ->
                val user = users[i]
                activity.lifecycleScope.launch {
                    CreateConversationAction(onPicked, user, activity).run()
                }
            }.show()
    }
}
