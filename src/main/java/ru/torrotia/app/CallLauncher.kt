/*
 * Turns an incoming-call socket event into a notification and a CallActivity launch in callee
 * mode. The listener reads the call id, the caller, the SDP offer and the call type from the first
 * JSON argument and passes them on as intent extras.
 */
package ru.torrotia.app

import android.content.Context
import android.content.Intent

import io.socket.emitter.Emitter

import org.json.JSONObject

/**
 * Принимает событие входящего звонка из socket и открывает CallActivity.
 */
object CallLauncher {
    /** Возвращает Emitter.Listener, который показывает уведомление и
     *  открывает CallActivity для входящего вызова. */
    fun listener(context: Context) = Emitter.Listener { args ->
        val d = args.getOrNull(0) as? JSONObject ?: return@Listener
        // A missing call_id gives 0, and call_type defaults to "audio".
        val id = d.optLong("call_id")
        val from = d.optJSONObject("from_user")
        val sdp = d.optJSONObject("sdp")
        // Events without an SDP object are ignored; the offer is passed on as JSON text.
        val offer = sdp?.toString() ?: return@Listener
        val peerName = from?.optString("nickname").orEmpty()
        val callType = d.optString("call_type", "audio")
        // Уведомление и открытие full-screen UI.
        Notifications.showIncomingCall(context, id, peerName.ifBlank { "Кто-то" }, callType)
        context.startActivity(
            Intent(context, CallActivity::class.java).apply {
                // Needed because the given context may not be an activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra("is_caller", false)
                putExtra("call_id", id)
                // A missing from_user gives peer id 0.
                putExtra("peer_id", from?.optLong("id") ?: 0L)
                putExtra("peer_name", peerName)
                putExtra("call_type", callType)
                putExtra("offer_sdp", offer)
            }
        )
    }
}
