/*
 * Implements every SdpObserver callback as a no-op, so subclasses override only the callbacks they
 * need.
 */
package ru.torrotia.app

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** Заглушка SdpObserver, чтобы переопределять только нужные коллбэки. */
open class SdpAdapter : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String) {}
    override fun onSetFailure(error: String) {}
}
