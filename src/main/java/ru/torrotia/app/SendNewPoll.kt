/*
 * Creates a poll in a section from the trimmed question, the given options and the checkbox's
 * multi-choice state, and shows a toast on failure.
 */
package ru.torrotia.app

import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import ru.torrotia.app.net.Api
import ru.torrotia.app.net.PollCreateRequest
import ru.torrotia.app.net.apiError

/** Создаёт опрос в разделе; при ошибке показывает сообщение. */
suspend fun sendNewPoll(
    activity: AppCompatActivity, sectionId: Long,
    question: EditText, options: List<String>, multi: CheckBox,
) {
    // Options go into the request exactly as given, without trimming. runCatching turns any thrown
    // error into a null r.
    val r = runCatching {
        Api.service.createPoll(
            sectionId, PollCreateRequest(question.text.toString().trim(), options, multi.isChecked)
        )
    }.getOrNull()
    if (r?.isSuccessful != true)
        toast(activity, r?.let { apiError(it) } ?: "Не удалось создать опрос")
}
