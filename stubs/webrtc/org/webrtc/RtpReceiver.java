// Stand-in for org.webrtc (stream-webrtc-android) on the JVM: the receiving side of a remote track.
package org.webrtc;

public class RtpReceiver {
  private final MediaStreamTrack track;

  RtpReceiver(MediaStreamTrack track) {
    this.track = track;
  }

  public MediaStreamTrack track() { return track; }
}
