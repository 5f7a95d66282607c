package ru.torrotia.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.json.JSONObject
import ru.torrotia.app.net.SocketBus

/** Кнопка «Отклонить» в уведомлении о входящем звонке. */
class CallDeclineReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val callId = intent.getLongExtra("call_id", 0L)
        if (callId == 0L) return
        // Emits made before the socket connects are sent once it does.
        val socket = SocketBus.ensure()
        if (!socket.connected()) socket.connect()
        socket.emit("call:decline", JSONObject().put("call_id", callId))
        Notifications.cancelIncomingCall(context, callId)
    }
}
