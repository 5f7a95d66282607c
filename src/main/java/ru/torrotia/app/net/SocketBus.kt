/*
 * Keeps one lazily created Socket.io client built on Api's OkHttp client, using polling and
 * websocket transports with reconnection on. ensure creates it on first use, and connect, request
 * and getSocket go through it. shutdown disconnects it and drops the reference, so the next ensure
 * builds a new client.
 */
package ru.torrotia.app.net

import android.os.Handler
import android.os.Looper
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject

/** Single shared Socket.io client. */
object SocketBus {
    @Volatile private var socket: Socket? = null

    fun getSocket(): Socket? = socket

    fun ensure(): Socket {
        socket?.let { return it }
        val options = IO.Options().apply {
            callFactory = Api.okHttpClient
            webSocketFactory = Api.okHttpClient
            transports = arrayOf("polling", "websocket")
            reconnection = true
        }
        return IO.socket(Api.baseUrl, options).also { socket = it }
    }

    /** Emits with an acknowledgement; onAck gets the server's reply on the main thread. */
    fun request(event: String, data: JSONObject, onAck: (JSONObject) -> Unit) {
        // The Ack fires on the socket's own thread; a missing or non-JSONObject first argument
        // becomes an empty JSONObject before being posted to the main looper.
        ensure().emit(event, arrayOf<Any>(data), Ack { args ->
            val reply = args.getOrNull(0) as? JSONObject ?: JSONObject()
            Handler(Looper.getMainLooper()).post { onAck(reply) }
        })
    }

    fun connect() {
        ensure().connect()
    }

    fun shutdown() {
        socket?.disconnect()
        socket = null
    }
}
