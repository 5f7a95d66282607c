// Stand-in for org.webrtc (stream-webrtc-android) on the JVM: candidate pair change type for PeerConnection.Observer (never fired).
package org.webrtc;

public final class CandidatePairChangeEvent {
  CandidatePairChangeEvent() {}
}
