/*
 * Creates a section in community c and calls onDone only after a successful response. Otherwise it
 * shows an API error or a fallback toast.
 */
package ru.torrotia.app

import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import ru.torrotia.app.net.Api
import ru.torrotia.app.net.CommunityDto
import ru.torrotia.app.net.CreateSectionRequest
import ru.torrotia.app.net.apiError

/** Создаёт раздел (чат или объявление) и при успехе вызывает onDone. */
suspend fun sendNewSection(
    onDone: () -> Unit, activity: AppCompatActivity, c: CommunityDto,
    name: String, icon: () -> String, kind: Spinner,
) {
    val r = runCatching {
        // Spinner position 1 maps to "announce" and every other position maps to "chat". The icon
        // lambda runs only here, while the request is being built.
        Api.service.createSection(c.id, CreateSectionRequest(
            name, icon(), if (kind.selectedItemPosition == 1) "announce" else "chat",
        ))
    }.getOrNull()
    if (r?.isSuccessful == true) onDone()
    else toast(activity, r?.let { apiError(it) } ?: "Не удалось создать раздел")
}
