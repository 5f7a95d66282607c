// Stand-in for org.webrtc (stream-webrtc-android) on the JVM: stream type for PeerConnection.Observer (never created).
package org.webrtc;

public class MediaStream {
  MediaStream() {}
}
