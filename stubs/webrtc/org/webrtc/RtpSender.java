// Stand-in for org.webrtc (stream-webrtc-android) on the JVM: the sending side of a track.
package org.webrtc;

public class RtpSender {
  private final String id;
  private final MediaStreamTrack track;
  final MediaStreamTrack.MediaType mediaType;
  final java.util.List<String> streamIds;
  String mid;

  RtpSender(String id, MediaStreamTrack track, MediaStreamTrack.MediaType mediaType,
      java.util.List<String> streamIds) {
    this.id = id;
    this.track = track;
    this.mediaType = mediaType;
    this.streamIds = streamIds;
  }

  public MediaStreamTrack track() { return track; }

  public String id() { return id; }
}
