/*
 * Runs one WebRTC call between this user and one peer, either as caller or as callee, and tears it
 * down once. onCreate reads the extras, registers three socket listeners and asks for permissions.
 * The permission result starts call() for the caller or accept() for an auto-accepted callee. Both
 * paths build the connection in setupPeer, exchange SDP over the socket, and hold ICE candidates
 * in pendingLocal and pendingRemote until the remote description is set. Every ending goes through
 * finishCall, whose ended flag lets it run only once and which releases media before finishing;
 * socket and WebRTC callbacks switch to the UI thread before they touch state.
 */
package ru.torrotia.app

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import io.socket.emitter.Emitter
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoTrack
import ru.torrotia.app.databinding.ActivityCallBinding
import ru.torrotia.app.net.Api
import ru.torrotia.app.net.SocketBus

/**
 * Аудио- и видеозвонок один на один по WebRTC. Сигналинг (offer/answer, ICE, завершение) идёт
 * через socket; входящий offer приходит в extras или, из уведомления, с сервера.
 */
class CallActivity : AppCompatActivity() {

    companion object {
        @Volatile
        private var live: CallActivity? = null

        /** Закрывает экран звонка callId, если он открыт и звонок ещё не принят. */
        fun cancelIfLive(callId: Long) {
            // live is read once into a local, so clearing it meanwhile changes nothing. The callId
            // and answered check runs on the UI thread, where those fields are written.
            // notify=false means no decline or hangup is emitted.
            val a = live ?: return
            a.runOnUiThread {
                if (a.callId == callId && !a.answered) a.finishCall("Звонок завершён", notify = false)
            }
        }
    }

    private lateinit var b: ActivityCallBinding
    private var isCaller = false
    /**
     * Stays 0 for the caller until the ack to call:offer assigns it. While it is 0, forThisCall
     * drops every socket event and sendCandidate queues instead of emitting.
     */
    private var callId = 0L
    private var peerId = 0L
    private var video = false
    /**
     * Set only by accept() and never cleared. It decides between decline and hangup in finishCall
     * and hangup(), and whether cancelIfLive may close the screen.
     */
    private var answered = false
    /**
     * Set only in finishCall. It guards against a second teardown and stops setupPeer and the
     * observer once the call is over.
     */
    private var ended = false
    /**
     * The callee's remote offer, taken from the extras or from fetchOffer. accept() does nothing
     * while it is null.
     */
    private var offer: SessionDescription? = null

    private var egl: EglBase? = null
    private var factory: PeerConnectionFactory? = null
    private var pc: PeerConnection? = null
    private var audioTrack: AudioTrack? = null
    private var videoTrack: VideoTrack? = null
    private var capturer: CameraVideoCapturer? = null
    private var textures: SurfaceTextureHelper? = null
    /**
     * Flips to true once, in setRemote's success callback, and is never reset. Together with the
     * two queues it is touched only on the UI thread.
     */
    private var remoteSet = false
    private val pendingRemote = mutableListOf<IceCandidate>()
    private val pendingLocal = mutableListOf<IceCandidate>()

    /**
     * Only a denied microphone ends the call; the camera result is not checked here. A callee
     * without auto_accept waits for the accept button.
     */
    private val askPermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        if (res[Manifest.permission.RECORD_AUDIO] == false) finishCall("Нет доступа к микрофону", notify = true)
        else if (isCaller) call() else if (intent.getBooleanExtra("auto_accept", false)) accept()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityCallBinding.inflate(layoutInflater)
        setContentView(b.root)
        live = this
        isCaller = intent.getBooleanExtra("is_caller", false)
        callId = intent.getLongExtra("call_id", 0L)
        peerId = intent.getLongExtra("peer_id", 0L)
        // Any other call_type, including a missing one, gives an audio-only call.
        video = intent.getStringExtra("call_type") == "video"
        b.who.text = intent.getStringExtra("peer_name").orEmpty().ifBlank { "Собеседник" }
        b.state.text = if (isCaller) "Звоним…" else if (video) "Входящий видеозвонок" else "Входящий звонок"

        b.acceptBtn.visibility = if (isCaller) View.GONE else View.VISIBLE
        // The camera controls and both renderers are shown only for video. release() releases the
        // renderers only under the same flag, matching their init in setupPeer.
        for (v in listOf(b.camBtn, b.switchCamBtn, b.localView, b.remoteView)) {
            v.visibility = if (video) View.VISIBLE else View.GONE
        }
        b.acceptBtn.setOnClickListener { accept() }
        b.hangupBtn.setOnClickListener { hangup() }
        b.micBtn.setOnClickListener { toggle(audioTrack) { on -> b.micBtn.text = if (on) "Микрофон" else "Микрофон выкл." } }
        b.camBtn.setOnClickListener { toggle(videoTrack) { on -> b.camBtn.text = if (on) "Камера" else "Камера выкл." } }
        b.switchCamBtn.setOnClickListener { capturer?.switchCamera(null) }

        // The listeners are attached before connect(). onDestroy removes these same three
        // instances.
        val socket = SocketBus.ensure()
        socket.on("call:answer", onAnswer)
        socket.on("call:ice", onIce)
        socket.on("call:ended", onEnded)
        if (!socket.connected()) socket.connect()

        if (!isCaller) {
            // An offer in the extras is used at once. A push launch fetches it again anyway, which
            // also checks that the call is still ringing.
            intent.getStringExtra("offer_sdp")?.let { offer = parseSdp(JSONObject(it)) }
            if (intent.getBooleanExtra("from_push", false) || offer == null) fetchOffer()
        }
        // For audio calls takeIf gives null and listOfNotNull drops it, so only RECORD_AUDIO is
        // requested.
        val wanted = listOfNotNull(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA.takeIf { video })
        askPermissions.launch(wanted.toTypedArray())
    }

    /** "Ответить" in the notification while this call's screen is already open. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The caller and intents for another call are ignored. setIntent makes the later
        // auto_accept checks in fetchOffer and in the permission callback read the new extras.
        if (isCaller || intent.getLongExtra("call_id", 0L) != callId) return
        setIntent(intent)
        if (intent.getBooleanExtra("auto_accept", false)) accept()
    }

    override fun onDestroy() {
        SocketBus.getSocket()?.apply {
            off("call:answer", onAnswer)
            off("call:ice", onIce)
            off("call:ended", onEnded)
        }
        // A screen destroyed before the call ended counts as hanging up and notifies the server.
        if (!ended) finishCall("Звонок завершён", notify = true)
        // Clears live only if no newer call screen has replaced this one.
        if (live === this) live = null
        super.onDestroy()
    }

    // ── signalling ──────────────────────────────────────────────────────

    private fun emit(event: String, data: JSONObject, ack: ((JSONObject) -> Unit)? = null) {
        // With an ack the event goes through SocketBus.request and the callback gets the server's
        // reply. Without one it is a plain emit.
        if (ack == null) SocketBus.ensure().emit(event, data) else SocketBus.request(event, data, ack)
    }

    private fun sdpJson(d: SessionDescription) =
        JSONObject().put("type", d.type.canonicalForm()).put("sdp", d.description)

    /**
     * Returns null for a null object, a blank type or sdp, or a type that fromCanonicalForm
     * rejects (the throw is caught). For example, {"type":"answer","sdp":"v=0…"} gives an ANSWER
     * description.
     */
    private fun parseSdp(o: JSONObject?): SessionDescription? {
        val type = o?.optString("type").orEmpty()
        val sdp = o?.optString("sdp").orEmpty()
        if (type.isBlank() || sdp.isBlank()) return null
        return runCatching { SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdp) }.getOrNull()
    }

    /**
     * Returns the payload only when its call_id equals this call's non-zero id.
     */
    private fun forThisCall(args: Array<Any?>): JSONObject? =
        (args.getOrNull(0) as? JSONObject)?.takeIf { callId != 0L && it.optLong("call_id") == callId }

    private val onAnswer = Emitter.Listener { args ->
        val d = forThisCall(args) ?: return@Listener
        val answer = parseSdp(d.optJSONObject("sdp")) ?: return@Listener
        // Applying the answer also flushes both candidate queues inside setRemote, before the
        // status text changes.
        runOnUiThread { setRemote(answer) { b.state.text = "Соединение…" } }
    }

    private val onIce = Emitter.Listener { args ->
        val c = forThisCall(args)?.optJSONObject("candidate") ?: return@Listener
        // Missing fields become "" or 0 through the opt* getters, not exceptions.
        val candidate = IceCandidate(c.optString("sdp_mid"), c.optInt("sdp_mline_index"), c.optString("candidate"))
        runOnUiThread { if (remoteSet) pc?.addIceCandidate(candidate) else pendingRemote += candidate }
    }

    private val onEnded = Emitter.Listener { args ->
        val d = forThisCall(args) ?: return@Listener
        // notify=false because the end came from the server, so nothing is sent back.
        val text = when (d.optString("reason")) {
            "declined" -> "Звонок отклонён"
            "missed" -> "Нет ответа"
            else -> "Звонок завершён"
        }
        runOnUiThread { finishCall(text, notify = false) }
    }

    /** The caller's candidates wait for the answer: only then is the callee's screen there to take them. */
    private fun sendCandidate(c: IceCandidate) {
        // setRemote replays the queue through this method once remoteSet is true. For example, if
        // the caller gathers three candidates before the answer, they wait in pendingLocal and are
        // emitted in order after onSetSuccess. If callId is still 0 at that point, they are queued
        // again.
        if (callId == 0L || (isCaller && !remoteSet)) { pendingLocal += c; return }
        emit("call:ice", JSONObject().put("call_id", callId).put("candidate",
            JSONObject().put("sdp_mid", c.sdpMid).put("sdp_mline_index", c.sdpMLineIndex).put("candidate", c.sdp)))
    }

    /** The callee, opened from a notification: the offer comes from the server while the call still rings. */
    private fun fetchOffer() {
        lifecycleScope.launch {
            // A network error, a thrown exception or a missing body all give a null status.
            // Anything but "ringing" ends the call as already over.
            val status = runCatching { Api.service.callStatus(callId) }.getOrNull()?.body()?.status
            if (status != "ringing") { finishCall("Звонок уже завершён", notify = false); return@launch }
            val r = runCatching { Api.service.callOffer(callId) }.getOrNull()?.body()
            // The REST offer is rebuilt into the {type, sdp} JSON that parseSdp expects.
            offer = r?.sdp?.let { parseSdp(JSONObject().put("type", it.type).put("sdp", it.sdp)) }
            // Auto-accept is repeated here because the permission callback may already have called
            // accept() while offer was still null, and that call returned doing nothing.
            if (offer == null) finishCall("Звонок недоступен", notify = false)
            else if (intent.getBooleanExtra("auto_accept", false) && !answered) accept()
        }
    }

    // ── call flow ───────────────────────────────────────────────────────

    private fun call() {
        // setupPeer suspends while it fetches ICE servers. It returns null if the call ended
        // during that wait or the connection could not be created.
        lifecycleScope.launch {
            val peer = setupPeer() ?: return@launch
            // The SDP callbacks run off the main thread. The local description is set there, and
            // sending switches to the UI thread.
            peer.createOffer(object : SdpAdapter() {
                override fun onCreateSuccess(desc: SessionDescription) {
                    peer.setLocalDescription(SdpAdapter(), desc)
                    runOnUiThread { sendOffer(desc) }
                }
                override fun onCreateFailure(error: String) { runOnUiThread { finishCall("Не удалось начать звонок", notify = false) } }
            }, MediaConstraints())
        }
    }

    private fun sendOffer(desc: SessionDescription) {
        val data = JSONObject().put("to_user_id", peerId)
            .put("call_type", if (video) "video" else "audio").put("sdp", sdpJson(desc))
        // The ack carries ok and call_id. On failure no call id exists yet, so nothing is sent
        // back. If the user hung up before the ack, finishCall sent nothing because callId was 0,
        // so the hangup goes out now with the new id.
        emit("call:offer", data) { ack ->
            if (!ack.optBoolean("ok")) { finishCall(ack.optString("error").ifBlank { "Не удалось позвонить" }, notify = false); return@emit }
            callId = ack.optLong("call_id")
            if (ended) emit("call:hangup", JSONObject().put("call_id", callId))
        }
    }

    private fun accept() {
        // answered flips before any async work, so repeated taps, onNewIntent and fetchOffer
        // calling again all return here.
        if (answered || ended) return
        val remote = offer ?: return
        answered = true
        b.acceptBtn.visibility = View.GONE
        b.state.text = "Соединение…"
        Notifications.cancelIncomingCall(this, callId)
        lifecycleScope.launch {
            val peer = setupPeer() ?: return@launch
            // The callee applies the remote offer first and creates the answer only in its success
            // callback, because createAnswer needs the remote offer in place.
            setRemote(remote) {
                peer.createAnswer(object : SdpAdapter() {
                    override fun onCreateSuccess(desc: SessionDescription) {
                        peer.setLocalDescription(SdpAdapter(), desc)
                        runOnUiThread { emit("call:answer", JSONObject().put("call_id", callId).put("sdp", sdpJson(desc))) }
                    }
                    override fun onCreateFailure(error: String) { runOnUiThread { finishCall("Не удалось ответить", notify = true) } }
                }, MediaConstraints())
            }
        }
    }

    private fun setRemote(desc: SessionDescription, then: () -> Unit) {
        // Does nothing before setupPeer has stored a connection.
        val peer = pc ?: return
        peer.setRemoteDescription(object : SdpAdapter() {
            override fun onSetSuccess() {
                runOnUiThread {
                    remoteSet = true
                    // Each queue is copied and cleared before it is replayed, so anything
                    // sendCandidate queues again lands in an empty list rather than in the one
                    // being iterated.
                    pendingRemote.toList().also { pendingRemote.clear() }.forEach { peer.addIceCandidate(it) }
                    pendingLocal.toList().also { pendingLocal.clear() }.forEach { sendCandidate(it) }
                    then()
                }
            }
            override fun onSetFailure(error: String) { runOnUiThread { finishCall("Ошибка соединения", notify = true) } }
        }, desc)
    }

    private fun hangup() {
        // A callee who never answered declines; everyone else ends the call. finishCall picks the
        // matching socket event by the same rule.
        finishCall(if (answered || isCaller) "Звонок завершён" else "Звонок отклонён", notify = true)
    }

    /** Ends the call on this side; notify tells the server (and through it the other side). */
    private fun finishCall(text: String, notify: Boolean) {
        if (ended) return
        ended = true
        b.state.text = text
        // Nothing is sent while callId is 0. For the caller, the ack in sendOffer then sends the
        // hangup.
        if (notify && callId != 0L) {
            emit(if (!isCaller && !answered) "call:decline" else "call:hangup", JSONObject().put("call_id", callId))
        }
        if (!isCaller) Notifications.cancelIncomingCall(this, callId)
        release()
        finish()
    }

    // ── media ───────────────────────────────────────────────────────────

    private suspend fun iceServers(): List<PeerConnection.IceServer> = runCatching {
        // Any failure in the request or the parsing yields an empty list, and the connection is
        // built without ICE servers. Each entry of ice_servers needs a urls array; without one it
        // becomes a server with no URLs.
        val text = Api.service.turn().body()?.use { it.string() }.orEmpty()
        val list = JSONObject(text).optJSONArray("ice_servers")
        (0 until (list?.length() ?: 0)).map { i ->
            val s = list!!.getJSONObject(i)
            val urls = s.optJSONArray("urls")
            PeerConnection.IceServer.builder((0 until (urls?.length() ?: 0)).map { urls!!.getString(it) })
                .setUsername(s.optString("username"))
                .setPassword(s.optString("credential"))
                .createIceServer()
        }
    }.getOrDefault(emptyList())

    private suspend fun setupPeer(): PeerConnection? {
        val servers = iceServers()
        // Checked after the network wait, so a hang-up during the fetch stops setup before any
        // native object is created.
        if (ended) return null
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(applicationContext).createInitializationOptions())
        val eglBase = EglBase.create().also { egl = it }
        val f = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .createPeerConnectionFactory().also { factory = it }
        // Unified Plan matches the addTrack calls with stream ids below and the onTrack callback
        // used for remote video.
        val config = PeerConnection.RTCConfiguration(servers).apply { sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN }
        val peer = f.createPeerConnection(config, observer)
            ?: run { finishCall("Не удалось начать звонок", notify = true); return null }
        pc = peer
        // Audio and video share the stream id "stream0", so the other side receives them as one
        // stream.
        audioTrack = f.createAudioTrack("audio0", f.createAudioSource(MediaConstraints())).also { peer.addTrack(it, listOf("stream0")) }
        if (video) {
            b.localView.init(eglBase.eglBaseContext, null)
            b.localView.setMirror(true)
            b.remoteView.init(eglBase.eglBaseContext, null)
            val cameras = Camera2Enumerator(this)
            // Prefers a front camera, otherwise takes the first device. With no camera at all, the
            // video track is still created and added without a capturer.
            val name = cameras.deviceNames.firstOrNull { cameras.isFrontFacing(it) } ?: cameras.deviceNames.firstOrNull()
            val source = f.createVideoSource(false)
            if (name != null) {
                val helper = SurfaceTextureHelper.create("capture", eglBase.eglBaseContext).also { textures = it }
                capturer = cameras.createCapturer(name, null)?.apply {
                    initialize(helper, this@CallActivity, source.capturerObserver)
                    // Requests 1280×720 capture at 30 frames per second.
                    startCapture(1280, 720, 30)
                }
            }
            videoTrack = f.createVideoTrack("video0", source).also {
                it.addSink(b.localView)
                peer.addTrack(it, listOf("stream0"))
            }
        }
        return peer
    }

    private val observer = object : PeerConnection.Observer {
        // Candidates gathered after the call ended are dropped.
        override fun onIceCandidate(c: IceCandidate) { runOnUiThread { if (!ended) sendCandidate(c) } }
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
            runOnUiThread {
                if (ended) return@runOnUiThread
                when (state) {
                    PeerConnection.IceConnectionState.CONNECTED -> b.state.text = "Идёт разговор"
                    PeerConnection.IceConnectionState.DISCONNECTED -> b.state.text = "Связь прервалась…"
                    // DISCONNECTED only changes the status text; FAILED ends the call and tells
                    // the other side.
                    PeerConnection.IceConnectionState.FAILED -> finishCall("Связь потеряна", notify = true)
                    else -> Unit
                }
            }
        }
        override fun onTrack(transceiver: RtpTransceiver) {
            // Only video tracks are handled here, each attached to the remote renderer; audio
            // plays without a sink.
            val track = transceiver.receiver.track() as? VideoTrack ?: return
            runOnUiThread { if (!ended) track.addSink(b.remoteView) }
        }
        override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) = Unit
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
        override fun onAddStream(stream: MediaStream) = Unit
        override fun onRemoveStream(stream: MediaStream) = Unit
        override fun onDataChannel(channel: DataChannel) = Unit
        override fun onRenegotiationNeeded() = Unit
    }

    /**
     * Before setupPeer the track is null and the button does nothing. Otherwise the track's
     * enabled state flips, and show receives the new state to relabel the button.
     */
    private fun toggle(track: MediaStreamTrack?, show: (Boolean) -> Unit) {
        val t = track ?: return
        val on = !t.enabled()
        t.setEnabled(on)
        show(on)
    }

    private fun release() {
        // Teardown runs roughly in reverse order of setupPeer's creation, with the EGL context
        // last because the texture helper, the codec factories and the renderers were built on it.
        // Each field is nulled, so a second call would skip everything.
        capturer?.let { runCatching { it.stopCapture() }; it.dispose() }
        capturer = null
        textures?.dispose(); textures = null
        pc?.let { it.close(); it.dispose() }
        pc = null
        factory?.dispose(); factory = null
        if (video) { b.localView.release(); b.remoteView.release() }
        egl?.release(); egl = null
    }
}
