// Stand-in for org.webrtc (stream-webrtc-android) on the JVM: data channel type for PeerConnection.Observer (never created).
package org.webrtc;

public class DataChannel {
  DataChannel() {}
}
