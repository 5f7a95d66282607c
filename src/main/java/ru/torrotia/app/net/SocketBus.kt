package ru.torrotia.app.net

import io.socket.client.IO
import io.socket.client.Socket
import okhttp3.Call
import okhttp3.WebSocket

/** Single shared Socket.io client. */
object SocketBus {
    @Volatile private var socket: Socket? = null

    fun getSocket(): Socket? = socket

    fun ensure(): Socket {
        // Reuses the existing client; a new one is built on first use or after shutdown.
        socket?.let { return it }
        val options = IO.Options().apply {
            callFactory = Api.okHttpClient as Call.Factory
            webSocketFactory = Api.okHttpClient as WebSocket.Factory
            // Starts on HTTP long-polling, then upgrades to WebSocket.
            transports = arrayOf("polling", "websocket")
            reconnection = true
        }
        return IO.socket(Api.baseUrl, options).also { socket = it }
    }

    fun connect() {
        ensure().connect()
    }

    fun shutdown() {
        socket?.disconnect()
        socket = null
    }
}
