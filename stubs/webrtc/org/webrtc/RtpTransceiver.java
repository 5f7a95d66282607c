// Stand-in for org.webrtc (stream-webrtc-android) on the JVM: one negotiated m-section: its kind, mid, sender and receiver.
package org.webrtc;

public class RtpTransceiver {
  private final MediaStreamTrack.MediaType mediaType;
  private final String mid;
  private final RtpSender sender;
  private final RtpReceiver receiver;

  RtpTransceiver(MediaStreamTrack.MediaType mediaType, String mid, RtpSender sender, RtpReceiver receiver) {
    this.mediaType = mediaType;
    this.mid = mid;
    this.sender = sender;
    this.receiver = receiver;
  }

  public MediaStreamTrack.MediaType getMediaType() { return mediaType; }

  public String getMid() { return mid; }

  public RtpReceiver getReceiver() { return receiver; }

  public RtpSender getSender() { return sender; }
}
