// Stand-in for org.webrtc (stream-webrtc-android) on the JVM: ICE candidate error type for PeerConnection.Observer (never fired).
package org.webrtc;

public final class IceCandidateErrorEvent {
  IceCandidateErrorEvent() {}
}
