// Stand-in for org.webrtc (stream-webrtc-android) on the JVM: the sending side of a track.
package org.webrtc;

public class RtpSender {
  private final MediaStreamTrack track;
  final MediaStreamTrack.MediaType mediaType;
  final java.util.List<String> streamIds;
  String mid;

  RtpSender(MediaStreamTrack track, MediaStreamTrack.MediaType mediaType,
      java.util.List<String> streamIds) {
    this.track = track;
    this.mediaType = mediaType;
    this.streamIds = streamIds;
  }

  public MediaStreamTrack track() { return track; }
}
