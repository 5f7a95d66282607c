/*
 * Sends the form's values for community c in one update request, then runs onDone or shows a
 * toast.
 */
package ru.torrotia.app

import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import ru.torrotia.app.net.Api
import ru.torrotia.app.net.CommunityDto
import ru.torrotia.app.net.UpdateCommunityRequest
import ru.torrotia.app.net.apiError

/** Сохраняет настройки сообщества и при успехе вызывает onDone. */
suspend fun saveSettings(
    onDone: () -> Unit, activity: AppCompatActivity, c: CommunityDto,
    title: EditText, desc: EditText, icon: () -> String, public: CheckBox, join: Spinner, invite: Spinner,
) {
    // Every failure inside the block becomes null, including a thrown network error or a spinner
    // position with no JOIN_POLICIES entry.
    val r = runCatching {
        // Invite position 1 sends "admins"; position 0 or any other position sends "any".
        Api.service.updateCommunity(c.id, UpdateCommunityRequest(
            title.text.toString().trim(), desc.text.toString().trim(), icon(), public.isChecked,
            CommunityDialogs.JOIN_POLICIES[join.selectedItemPosition].first,
            if (invite.selectedItemPosition == 1) "admins" else "any",
        ))
    }.getOrNull()
    if (r?.isSuccessful == true) onDone()
    else toast(activity, r?.let { apiError(it) } ?: "Не удалось сохранить настройки")
}
