package ru.torrotia.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SessionDescription
import ru.torrotia.app.net.Api
import ru.torrotia.app.net.CreateConvRequest
import ru.torrotia.app.net.SocketBus

/** Calls between the app's user and a peer whose side is the org.webrtc stand-in driven here. */
class CallTest : AppTest() {

    /** The peer's phone in a call: a PeerConnection of the stand-in, signalled over the peer's socket. */
    private inner class Rtc(val peer: Peer, video: Boolean) : PeerConnection.Observer {
        private val factory: PeerConnectionFactory
        private val pc: PeerConnection
        private val found = mutableListOf<IceCandidate>()
        private val gathered = CompletableFuture<List<IceCandidate>>()
        @Volatile private var state = PeerConnection.IceConnectionState.NEW
        private var applied = 0
        var callId = 0L

        init {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(app).createInitializationOptions())
            factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
            pc = factory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), this)!!
            pc.addTrack(factory.createAudioTrack("a", factory.createAudioSource(MediaConstraints())), listOf("s"))
            if (video) pc.addTrack(factory.createVideoTrack("v", factory.createVideoSource(false)), listOf("s"))
        }

        private fun describe(offer: Boolean): JSONObject {
            val made = CompletableFuture<SessionDescription>()
            val obs = object : SdpAdapter() {
                override fun onCreateSuccess(desc: SessionDescription) { made.complete(desc) }
                override fun onCreateFailure(error: String) { made.completeExceptionally(AssertionError(error)) }
            }
            if (offer) pc.createOffer(obs, MediaConstraints()) else pc.createAnswer(obs, MediaConstraints())
            val desc = made.get(5, TimeUnit.SECONDS)
            set(desc, local = true)
            return JSONObject().put("type", desc.type.canonicalForm()).put("sdp", desc.description)
        }

        private fun set(desc: SessionDescription, local: Boolean) {
            val done = CompletableFuture<Unit>()
            val obs = object : SdpAdapter() {
                override fun onSetSuccess() { done.complete(Unit) }
                override fun onSetFailure(error: String) { done.completeExceptionally(AssertionError(error)) }
            }
            if (local) pc.setLocalDescription(obs, desc) else pc.setRemoteDescription(obs, desc)
            done.get(5, TimeUnit.SECONDS)
        }

        private fun setRemote(sdp: JSONObject) =
            set(SessionDescription(SessionDescription.Type.fromCanonicalForm(sdp.getString("type")), sdp.getString("sdp")), local = false)

        private fun sendCandidates() = gathered.get(5, TimeUnit.SECONDS).forEach { c ->
            peer.socket.emit("call:ice", JSONObject().put("call_id", callId).put("candidate",
                JSONObject().put("sdp_mid", c.sdpMid).put("sdp_mline_index", c.sdpMLineIndex).put("candidate", c.sdp)))
        }

        /** Rings the app's user; the candidates follow the answer. */
        fun call(to: Long, type: String): Long {
            val offer = describe(offer = true)
            callId = peer.request("call:offer", JSONObject().put("to_user_id", to).put("call_type", type).put("sdp", offer)).getLong("call_id")
            return callId
        }

        fun answered(answer: JSONObject) {
            setRemote(answer.getJSONObject("sdp"))
            sendCandidates()
        }

        fun answer(incoming: JSONObject) {
            callId = incoming.getLong("call_id")
            setRemote(incoming.getJSONObject("sdp"))
            peer.request("call:answer", JSONObject().put("call_id", callId).put("sdp", describe(offer = false)))
            sendCandidates()
        }

        /** Takes the app's candidates that have arrived; true once the connection is up. */
        fun connected(): Boolean {
            val ice = peer.events.toList().filter { it.first == "call:ice" && it.second.optLong("call_id") == callId }
            ice.drop(applied).forEach { (_, d) ->
                val c = d.getJSONObject("candidate")
                pc.addIceCandidate(IceCandidate(c.getString("sdp_mid"), c.getInt("sdp_mline_index"), c.getString("candidate")))
            }
            applied = ice.size
            return state == PeerConnection.IceConnectionState.CONNECTED
        }

        override fun onIceCandidate(candidate: IceCandidate) { synchronized(found) { found += candidate } }
        override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {
            if (s == PeerConnection.IceGatheringState.COMPLETE) gathered.complete(synchronized(found) { found.toList() })
        }
        override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) { state = s }
        override fun onSignalingChange(s: PeerConnection.SignalingState) = Unit
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
        override fun onAddStream(stream: MediaStream) = Unit
        override fun onRemoveStream(stream: MediaStream) = Unit
        override fun onDataChannel(channel: DataChannel) = Unit
        override fun onRenegotiationNeeded() = Unit
    }

    private fun event(peer: Peer, name: String, cond: (JSONObject) -> Boolean = { true }): JSONObject {
        var found: JSONObject? = null
        waitFor("«$name» at ${peer.user.nickname}") {
            found = peer.events.toList().lastOrNull { it.first == name && cond(it.second) }?.second
            found != null
        }
        return found!!
    }

    private fun state(screen: Activity) = screen.findViewById<TextView>(R.id.state).text.toString()

    private fun chatWith(peer: Peer): ChatActivity {
        val conv = api { createConversation(CreateConvRequest(peer.id)) }.body()!!.conversationId
        peer.socket
        return launch(Intent(app, ChatActivity::class.java)
            .putExtra("conversation_id", conv).putExtra("peer_id", peer.id).putExtra("title", peer.user.nickname))
    }

    /** The call screen that the app opened by itself (from the background connection). */
    private fun callScreen(): CallActivity {
        var intent: Intent? = null
        waitFor("the call screen") { intent = shadowOf(app).nextStartedActivity; intent != null }
        assertEquals(CallActivity::class.java.name, intent!!.component?.className)
        return opened(CallActivity::class.java, intent).get()
    }

    private fun backgroundConnection() {
        ConnectionService.startIfNeeded(app)
        runService()
        waitFor("the background connection") { SocketBus.getSocket()?.connected() == true }
    }

    @Test
    fun videoCallFromChatIsAnsweredTalkedAndHungUp() {
        signIn("Анна")
        val bob = peer("Борис")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val chat = chatWith(bob)
        chat.findViewById<View>(R.id.callVideo).performClick()
        val screen = next<CallActivity>(chat)
        assertEquals("Звоним…", state(screen))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.localView).visibility)

        val incoming = event(bob, "call:incoming")
        assertEquals("video", incoming.getString("call_type"))
        assertEquals("Анна", incoming.getJSONObject("from_user").getString("nickname"))
        assertTrue(incoming.getJSONObject("sdp").getString("sdp").contains("m=video"))
        val rtc = Rtc(bob, video = true)
        rtc.answer(incoming)
        waitFor("both sides talking") { rtc.connected() && state(screen) == "Идёт разговор" }

        screen.findViewById<View>(R.id.hangupBtn).performClick()
        assertTrue(screen.isFinishing)
        assertEquals("hangup", event(bob, "call:ended").getString("reason"))
    }

    @Test
    fun outgoingCallDeclinedOrUnansweredEnds() {
        val ringing = StubServer.start("--ring-seconds", "1")
        System.setProperty("torrotia.base_url", ringing.url)
        Api.init(app)
        signIn("Анна", on = ringing)
        val bob = peer("Борис", on = ringing)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val chat = chatWith(bob)

        chat.findViewById<View>(R.id.callAudio).performClick()
        val declined = next<CallActivity>(chat)
        val first = event(bob, "call:incoming").getLong("call_id")
        bob.request("call:decline", JSONObject().put("call_id", first))
        waitFor("the declined call to close") { declined.isFinishing }
        assertEquals("Звонок отклонён", state(declined))

        chat.findViewById<View>(R.id.callAudio).performClick()
        val unanswered = next<CallActivity>(chat)
        val second = event(bob, "call:incoming") { it.getLong("call_id") != first }.getLong("call_id")
        waitFor("the unanswered call to close") { unanswered.isFinishing }
        assertEquals("Нет ответа", state(unanswered))
        assertEquals("Анна", event(bob, "call:missed") { it.getLong("call_id") == second }.getJSONObject("from_user").getString("nickname"))
    }

    @Test
    fun incomingCallRingsFromTheBackgroundAndIsAccepted() {
        val me = signIn("Анна")
        val bob = peer("Борис")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        backgroundConnection()

        val rtc = Rtc(bob, video = false)
        val callId = rtc.call(me.id, "audio")
        waitFor("the incoming-call notification") { notes.getNotification(callId.toInt() + 6_000_000) != null }
        val ring = notes.getNotification(callId.toInt() + 6_000_000)
        assertEquals(CHANNEL_CALLS, ring.channelId)
        assertEquals("Борис звонит", ring.text)
        val screen = callScreen()
        assertEquals(listOf("Борис", "Входящий звонок"), listOf(screen.findViewById<TextView>(R.id.who).text.toString(), state(screen)))

        screen.findViewById<View>(R.id.acceptBtn).performClick()
        rtc.answered(event(bob, "call:answer"))
        waitFor("both sides talking") { rtc.connected() && state(screen) == "Идёт разговор" }
        assertNull(notes.getNotification(callId.toInt() + 6_000_000))

        bob.request("call:hangup", JSONObject().put("call_id", callId))
        waitFor("the call screen to close") { screen.isFinishing }
        assertEquals("Звонок завершён", state(screen))
    }

    @Test
    fun incomingCallAnsweredFromTheNotification() {
        val me = signIn("Анна")
        val bob = peer("Борис")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        backgroundConnection()

        val rtc = Rtc(bob, video = true)
        val callId = rtc.call(me.id, "video")
        waitFor("the call screen that the phone did not show") { shadowOf(app).nextStartedActivity != null }
        notes.getNotification(callId.toInt() + 6_000_000).actions.single { it.title == "Ответить" }.actionIntent.send()
        val screen = callScreen()
        rtc.answered(event(bob, "call:answer"))
        waitFor("both sides talking") { rtc.connected() && state(screen) == "Идёт разговор" }
    }

    @Test
    fun ringingCallDeclinedFromTheNotificationOrMissed() {
        val me = signIn("Анна")
        val bob = peer("Борис")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        backgroundConnection()

        val first = Rtc(bob, video = false).call(me.id, "audio")
        waitFor("the incoming-call notification") { notes.getNotification(first.toInt() + 6_000_000) != null }
        val declined = callScreen()
        notes.getNotification(first.toInt() + 6_000_000).actions.single { it.title == "Отклонить" }.actionIntent.send()
        assertEquals("declined", event(bob, "call:ended") { it.getLong("call_id") == first }.getString("reason"))
        waitFor("the ringing screen to close") { declined.isFinishing }
        assertNull(notes.getNotification(first.toInt() + 6_000_000))

        val second = Rtc(bob, video = false).call(me.id, "audio")
        val missed = callScreen()
        bob.request("call:hangup", JSONObject().put("call_id", second))
        waitFor("the missed-call notification") { notes.getNotification(second.toInt() + 4_000_000) != null }
        assertEquals("от Борис", notes.getNotification(second.toInt() + 4_000_000).text)
        assertNull(notes.getNotification(second.toInt() + 6_000_000))
        waitFor("the ringing screen to close") { missed.isFinishing }
    }
}
