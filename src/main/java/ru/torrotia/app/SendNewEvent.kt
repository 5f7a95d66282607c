/*
 * Creates an event in a section from the trimmed title, place and note fields plus a date string,
 * and shows a toast when this fails.
 */
package ru.torrotia.app

import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import ru.torrotia.app.net.Api
import ru.torrotia.app.net.EventCreateRequest
import ru.torrotia.app.net.apiError

/** Создаёт событие в разделе; при ошибке показывает сообщение. */
suspend fun sendNewEvent(
    activity: AppCompatActivity, sectionId: Long,
    title: EditText, date: String, place: EditText, note: EditText,
) {
    val r = runCatching {
        Api.service.createEvent(
            sectionId, EventCreateRequest(
                title.text.toString().trim(), date,
                place.text.toString().trim(), note.text.toString().trim()
            )
        )
    }.getOrNull()
    // A null r means the call threw, so it gets the fixed fallback text; a completed non-success
    // response is turned into a message by apiError.
    if (r?.isSuccessful != true)
        toast(activity, r?.let { apiError(it) } ?: "Не удалось создать событие")
}
