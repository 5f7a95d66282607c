package ru.torrotia.app

import android.os.Handler
import android.os.Looper

/**
 * Сюда вешается слушатель активной беседы: получив сигнал о том, что пришло
 * сообщение в эту беседу, хаб вызывает его в главном потоке.
 */
object MessageHub {
    @Volatile var activeConvId: Long = 0
        private set
    @Volatile private var onNew: (() -> Unit)? = null
    private val main = Handler(Looper.getMainLooper())

    fun bind(convId: Long, listener: () -> Unit) {
        activeConvId = convId
        onNew = listener
    }
    fun unbind(convId: Long) {
        // Clears only if this conversation is still bound, so a late unbind from a closed screen
        // keeps a newer binding.
        if (activeConvId == convId) { activeConvId = 0; onNew = null }
    }
    fun onConversation(convId: Long) {
        // Zero means nothing is bound.
        if (convId == 0L || convId != activeConvId) return
        val cb = onNew ?: return
        main.post { cb() }
    }
}
