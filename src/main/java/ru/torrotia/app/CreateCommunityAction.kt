/*
 * Builds a create-community request from form widgets and sends it. On success it runs the
 * completion callback and then opens the invite dialog for the returned community. Otherwise it
 * shows a toast with the server's error or a fallback message.
 */
package ru.torrotia.app

import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner

import androidx.appcompat.app.AppCompatActivity

import ru.torrotia.app.net.Api
import ru.torrotia.app.net.CreateCommunityRequest
import ru.torrotia.app.net.apiError

internal class CreateCommunityAction(
    private val activity: AppCompatActivity,
    private val onDone: () -> Unit,
    private val name: String,
    private val desc: EditText,
    private val icon: () -> String,
    private val publicBox: CheckBox,
    private val policy: Spinner
) {
    suspend fun run() {
        // A thrown exception becomes null, so network failures end in the fallback toast.
        val r = runCatching {
            // The icon supplier is read at send time, and the policy sent is the first element of
            // the selected spinner pair.
            Api.service.createCommunity(
                CreateCommunityRequest(
                    name, desc.text.toString().trim(), icon(),
                    publicBox.isChecked,
                    CommunityDialogs.JOIN_POLICIES[policy.selectedItemPosition].first
                )
            )
        }.getOrNull()
        if (r != null && r.isSuccessful) {
            onDone()
            r.body()?.community?.let { g -> CommunityDialogs.invite(activity, g) }
        } else toast(activity, r?.apiError() ?: "Не удалось создать")
    }
}
