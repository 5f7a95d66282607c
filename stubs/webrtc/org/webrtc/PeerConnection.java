// Stand-in for org.webrtc (stream-webrtc-android) on the JVM: a connection that trades real SDP text and host candidates, no media.
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

public class PeerConnection {
  public enum SignalingState {
    STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED
  }

  public enum IceConnectionState { NEW, CHECKING, CONNECTED, FAILED, DISCONNECTED, CLOSED }

  public enum IceGatheringState { GATHERING, COMPLETE }

  public enum SdpSemantics { UNIFIED_PLAN }

  public static class IceServer {
    private IceServer() {}

    public static Builder builder(List<String> urls) { return new Builder(urls); }

    public static class Builder {
      private Builder(List<String> urls) {
        if (urls == null || urls.isEmpty()) throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
      }

      /**
       * This stub drops the username and password; WebRTC's builder keeps them for TURN
       * authentication.
       */
      public Builder setUsername(String username) { return this; }

      public Builder setPassword(String password) { return this; }

      public IceServer createIceServer() { return new IceServer(); }
    }
  }

  public static class RTCConfiguration {
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

    /**
     * This stub ignores the ICE server list, unlike WebRTC, whose configuration keeps it in
     * iceServers.
     */
    public RTCConfiguration(List<IceServer> iceServers) {}
  }

  public interface Observer {
    void onSignalingChange(SignalingState newState);
    void onIceConnectionChange(IceConnectionState newState);
    void onIceConnectionReceivingChange(boolean receiving);
    void onIceGatheringChange(IceGatheringState newState);
    void onIceCandidate(IceCandidate candidate);
    void onIceCandidatesRemoved(IceCandidate[] candidates);
    void onAddStream(MediaStream stream);
    void onRemoveStream(MediaStream stream);
    void onDataChannel(DataChannel dataChannel);
    void onRenegotiationNeeded();
    default void onTrack(RtpTransceiver transceiver) {}
  }

  private static final SecureRandom RANDOM = new SecureRandom();
  private static final String ICE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

  private final PeerConnectionFactory factory;
  private final Observer observer;
  private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
  private final String iceUfrag = randomChars(4);
  private final String icePwd = randomChars(24);
  private final String fingerprint = randomFingerprint();
  private final List<RtpSender> senders = new ArrayList<>();
  private final List<RtpTransceiver> remoteTransceivers = new ArrayList<>();
  private final Set<String> gatheredMids = new HashSet<>();
  private final List<IceCandidate> remoteCandidates = new ArrayList<>();
  private SessionDescription localDescription, remoteDescription;
  private SignalingState signalingState = SignalingState.STABLE;
  private IceConnectionState iceConnectionState = IceConnectionState.NEW;
  private boolean closed;
  private int candidateCount;

  PeerConnection(PeerConnectionFactory factory, Observer observer) {
    this.factory = factory;
    this.observer = observer;
  }

  public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
    if (track == null) throw new NullPointerException("No MediaStreamTrack specified in addTrack.");
    if (closed) throw new IllegalStateException("addTrack failed: PeerConnection is closed.");
    for (RtpSender s : senders) {
      if (s.track() == track) throw new IllegalStateException("addTrack failed: track already added.");
    }
    RtpSender sender = new RtpSender(track, typeOf(track.kind()),
        streamIds == null ? new ArrayList<>() : new ArrayList<>(streamIds));
    senders.add(sender);
    return sender;
  }

  /**
   * This stub ignores the constraints, unlike WebRTC, which applies them when it builds the offer.
   */
  public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    if (closed) {
      if (sdpObserver != null) post(() -> sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed."));
      return;
    }
    List<String> mids = new ArrayList<>();
    List<RtpSender> sending = new ArrayList<>(senders);
    StringBuilder media = new StringBuilder();
    for (RtpSender sender : senders) {
      if (sender.mid == null) sender.mid = freshMid();
      mids.add(sender.mid);
      media.append(section(sender.track().kind(), sender.mid, "actpass", "sendrecv", sender));
    }
    SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, header(mids, sending) + media);
    if (sdpObserver != null) post(() -> sdpObserver.onCreateSuccess(offer));
  }

  public synchronized void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    if (closed || signalingState != SignalingState.HAVE_REMOTE_OFFER) {
      String error = closed ? "CreateAnswer called when PeerConnection is closed."
          : "PeerConnection cannot create an answer in a state other than have-remote-offer.";
      if (sdpObserver != null) post(() -> sdpObserver.onCreateFailure(error));
      return;
    }
    List<String> mids = new ArrayList<>();
    List<RtpSender> sending = new ArrayList<>();
    StringBuilder media = new StringBuilder();
    for (Section remote : parse(remoteDescription.description)) {
      RtpSender sender = senderWithMid(remote.mid);
      boolean send = sender != null && remote.receives();
      boolean recv = remote.sends();
      String dir = send && recv ? "sendrecv" : send ? "sendonly" : recv ? "recvonly" : "inactive";
      mids.add(remote.mid);
      if (send) sending.add(sender);
      media.append(section(remote.kind, remote.mid, "active", dir, send ? sender : null));
    }
    SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, header(mids, sending) + media);
    if (sdpObserver != null) post(() -> sdpObserver.onCreateSuccess(answer));
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) { apply(sdpObserver, sdp, true); }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) { apply(sdpObserver, sdp, false); }

  public synchronized boolean addIceCandidate(IceCandidate candidate) {
    if (closed || candidate == null || remoteDescription == null || candidate.sdp == null) return false;
    if (!candidate.sdp.startsWith("candidate:") && !candidate.sdp.startsWith("a=candidate:")) return false;
    List<Section> remote = parse(remoteDescription.description);
    boolean known = false;
    for (int i = 0; i < remote.size(); i++) {
      boolean byMid = candidate.sdpMid != null && !candidate.sdpMid.isEmpty();
      if (byMid ? remote.get(i).mid.equals(candidate.sdpMid) : candidate.sdpMLineIndex == i) known = true;
    }
    if (!known) return false;
    remoteCandidates.add(candidate);
    checkConnected();
    return true;
  }

  public synchronized void close() {
    if (closed) return;
    iceConnectionState = IceConnectionState.CLOSED;
    signalingState = SignalingState.CLOSED;
    fire(o -> o.onIceConnectionChange(IceConnectionState.CLOSED));
    fire(o -> o.onSignalingChange(SignalingState.CLOSED));
    closed = true;
  }

  public synchronized void dispose() {
    close();
    for (RtpTransceiver t : remoteTransceivers) t.getReceiver().track().dispose();
  }

  // ---- set description: validate, store, move the signaling state, then gather or add remote tracks

  private synchronized void apply(SdpObserver sdpObserver, SessionDescription desc, boolean local) {
    String what = local ? "local" : "remote";
    List<Section> sections = desc == null ? new ArrayList<>() : parse(desc.description);
    SignalingState next = closed || desc == null || desc.type == null ? null : transition(local, desc.type);
    String error = null;
    if (closed) {
      error = "Failed to set " + what + " description: PeerConnection is closed.";
    } else if (desc == null || desc.type == null) {
      error = "Failed to set " + what + " description: SessionDescription is null.";
    } else if (next == null) {
      error = "Failed to set " + what + " " + desc.type.canonicalForm() + " sdp: Called in wrong state: " + signalingState;
    } else if (!local && sections.isEmpty()) {
      error = "Failed to set remote " + desc.type.canonicalForm() + " sdp: the description has no m= line.";
    } else if (desc.type == SessionDescription.Type.ANSWER
        && sections.size() != parse((local ? remoteDescription : localDescription).description).size()) {
      error = "Failed to set " + what + " answer sdp: the m-lines of the answer don't match the offer.";
    }
    if (error != null) {
      String reason = error;
      if (sdpObserver != null) post(() -> sdpObserver.onSetFailure(reason));
      return;
    }
    if (local) localDescription = desc;
    else remoteDescription = desc;
    if (next != signalingState) {
      signalingState = next;
      fire(o -> o.onSignalingChange(next));
    }
    if (sdpObserver != null) post(sdpObserver::onSetSuccess);
    if (local) gather(sections);
    if (!local) addRemoteTracks(sections, desc.type == SessionDescription.Type.OFFER);
    checkConnected();
  }

  private SignalingState transition(boolean local, SessionDescription.Type type) {
    SignalingState s = signalingState;
    SignalingState ownOffer = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
    SignalingState otherOffer = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
    switch (type) {
      case OFFER: return s == SignalingState.STABLE || s == ownOffer ? ownOffer : null;
      default:
        if (s != otherOffer) return null;
        return SignalingState.STABLE;
    }
  }

  private void gather(List<Section> sections) {
    List<IceCandidate> found = new ArrayList<>();
    for (int i = 0; i < sections.size(); i++) {
      Section s = sections.get(i);
      if (s.rejected || !gatheredMids.add(s.mid)) continue;
      int port = 10000 + RANDOM.nextInt(50000);
      found.add(new IceCandidate(s.mid, i,
          "candidate:" + (++candidateCount) + " 1 udp 2122260223 127.0.0.1 " + port + " typ host"));
    }
    if (found.isEmpty()) return;
    fire(o -> o.onIceGatheringChange(IceGatheringState.GATHERING));
    for (IceCandidate c : found) fire(o -> o.onIceCandidate(c));
    fire(o -> o.onIceGatheringChange(IceGatheringState.COMPLETE));
  }

  private void addRemoteTracks(List<Section> sections, boolean offer) {
    for (Section s : sections) {
      MediaStreamTrack.MediaType type = typeOf(s.kind);
      if (!offer || type == null || s.rejected || senderWithMid(s.mid) != null) continue;
      for (RtpSender sender : senders) {
        if (sender.mid == null && sender.mediaType == type) { sender.mid = s.mid; break; }
      }
    }
    for (Section s : sections) {
      MediaStreamTrack.MediaType type = typeOf(s.kind);
      if (type == null || s.rejected || !s.sends() || hasRemoteTrack(s.mid)) continue;
      String trackId = s.trackId != null ? s.trackId : UUID.randomUUID().toString();
      MediaStreamTrack track = type == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
          ? new AudioTrack(trackId) : new VideoTrack(trackId);
      RtpReceiver receiver = new RtpReceiver(track);
      RtpTransceiver transceiver = new RtpTransceiver(s.mid, receiver);
      remoteTransceivers.add(transceiver);
      fire(o -> o.onTrack(transceiver));
    }
  }

  /**
   * Here the connection counts as connected once both descriptions and one remote candidate exist.
   * WebRTC runs connectivity checks that can fail, but this stub never reaches FAILED or
   * DISCONNECTED.
   */
  private void checkConnected() {
    if (closed || iceConnectionState != IceConnectionState.NEW || localDescription == null
        || remoteDescription == null || remoteCandidates.isEmpty()) return;
    iceConnectionState = IceConnectionState.CONNECTED;
    fire(o -> o.onIceConnectionChange(IceConnectionState.CHECKING));
    fire(o -> o.onIceConnectionChange(IceConnectionState.CONNECTED));
  }

  private boolean hasRemoteTrack(String mid) {
    for (RtpTransceiver t : remoteTransceivers) if (t.getMid().equals(mid)) return true;
    return false;
  }

  private RtpSender senderWithMid(String mid) {
    for (RtpSender s : senders) if (mid.equals(s.mid)) return s;
    return null;
  }

  private String freshMid() {
    Set<String> used = new HashSet<>();
    for (RtpSender s : senders) used.add(s.mid);
    if (remoteDescription != null) for (Section s : parse(remoteDescription.description)) used.add(s.mid);
    int n = 0;
    while (used.contains(String.valueOf(n))) n++;
    return String.valueOf(n);
  }

  private void fire(Consumer<Observer> event) {
    if (!closed && observer != null) post(() -> event.accept(observer));
  }

  private void post(Runnable callback) { factory.post(callback); }

  // ---- SDP text

  private String header(List<String> mids, List<RtpSender> sending) {
    Set<String> streams = new LinkedHashSet<>();
    for (RtpSender s : sending) streams.addAll(s.streamIds);
    StringBuilder b = new StringBuilder();
    line(b, "v=0");
    line(b, "o=- " + sessionId + " 2 IN IP4 127.0.0.1");
    line(b, "s=-");
    line(b, "t=0 0");
    if (!mids.isEmpty()) line(b, "a=group:BUNDLE " + String.join(" ", mids));
    line(b, "a=msid-semantic: WMS" + (streams.isEmpty() ? "" : " " + String.join(" ", streams)));
    return b.toString();
  }

  /**
   * Each section in this stub offers one codec, Opus for audio or VP8 for video, and a random
   * fingerprint tied to no certificate. WebRTC lists its supported codecs and the fingerprint of
   * its DTLS certificate.
   */
  private String section(String kind, String mid, String setup, String dir, RtpSender sender) {
    StringBuilder b = new StringBuilder();
    boolean audio = MediaStreamTrack.AUDIO_TRACK_KIND.equals(kind);
    line(b, audio ? "m=audio 9 UDP/TLS/RTP/SAVPF 111" : "m=video 9 UDP/TLS/RTP/SAVPF 96");
    line(b, "c=IN IP4 0.0.0.0");
    line(b, "a=ice-ufrag:" + iceUfrag);
    line(b, "a=ice-pwd:" + icePwd);
    line(b, "a=fingerprint:sha-256 " + fingerprint);
    line(b, "a=setup:" + setup);
    line(b, "a=mid:" + mid);
    line(b, "a=" + dir);
    if (sender != null) {
      String stream = sender.streamIds.isEmpty() ? "-" : sender.streamIds.get(0);
      line(b, "a=msid:" + stream + " " + sender.track().id());
    }
    line(b, audio ? "a=rtpmap:111 opus/48000/2" : "a=rtpmap:96 VP8/90000");
    return b.toString();
  }

  private static void line(StringBuilder b, String line) { b.append(line).append("\r\n"); }

  /** One m-section of a parsed description. */
  private static final class Section {
    String kind, mid, streamId, trackId;
    String dir = "sendrecv";
    boolean rejected;

    boolean sends() { return dir.equals("sendrecv") || dir.equals("sendonly"); }

    boolean receives() { return dir.equals("sendrecv") || dir.equals("recvonly"); }
  }

  private static List<Section> parse(String sdp) {
    List<Section> sections = new ArrayList<>();
    if (sdp == null) return sections;
    String sessionDir = "sendrecv";
    Section cur = null;
    for (String raw : sdp.split("\r?\n")) {
      String line = raw.trim();
      String attr = line.startsWith("a=") ? line.substring(2) : "";
      boolean isDir = attr.equals("sendrecv") || attr.equals("sendonly") || attr.equals("recvonly") || attr.equals("inactive");
      if (line.startsWith("m=")) {
        String[] parts = line.substring(2).split("\\s+");
        cur = new Section();
        cur.kind = parts[0];
        cur.rejected = parts.length > 1 && parts[1].equals("0");
        cur.dir = sessionDir;
        sections.add(cur);
      } else if (cur == null) {
        if (isDir) sessionDir = attr;
      } else if (isDir) {
        cur.dir = attr;
      } else if (attr.startsWith("mid:")) {
        cur.mid = attr.substring(4).trim();
      } else if (attr.startsWith("msid:") && cur.streamId == null) {
        String[] parts = attr.substring(5).trim().split("\\s+");
        cur.streamId = parts[0];
        if (parts.length > 1) cur.trackId = parts[1];
      }
    }
    for (int i = 0; i < sections.size(); i++) if (sections.get(i).mid == null) sections.get(i).mid = String.valueOf(i);
    return sections;
  }

  private static MediaStreamTrack.MediaType typeOf(String kind) {
    if (MediaStreamTrack.AUDIO_TRACK_KIND.equals(kind)) return MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
    if (MediaStreamTrack.VIDEO_TRACK_KIND.equals(kind)) return MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
    return null;
  }

  private static String randomChars(int n) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < n; i++) b.append(ICE_CHARS.charAt(RANDOM.nextInt(ICE_CHARS.length())));
    return b.toString();
  }

  private static String randomFingerprint() {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < 32; i++) b.append(i == 0 ? "" : ":").append(String.format("%02X", RANDOM.nextInt(256)));
    return b.toString();
  }
}
