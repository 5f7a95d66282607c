// Stand-in for org.webrtc (stream-webrtc-android) on the JVM: one negotiated m-section: its mid and receiver.
package org.webrtc;

public class RtpTransceiver {
  private final String mid;
  private final RtpReceiver receiver;

  RtpTransceiver(String mid, RtpReceiver receiver) {
    this.mid = mid;
    this.receiver = receiver;
  }

  public String getMid() { return mid; }

  public RtpReceiver getReceiver() { return receiver; }
}
