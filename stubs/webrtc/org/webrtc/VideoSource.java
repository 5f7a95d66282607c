// Stand-in for org.webrtc (stream-webrtc-android) on the JVM: a video source with the observer its capturer reports to (no frames).
package org.webrtc;

public class VideoSource extends MediaSource {
  private final CapturerObserver capturerObserver = new CapturerObserver() {
    @Override public void onCapturerStarted(boolean success) {}

    @Override public void onCapturerStopped() {}
  };

  VideoSource() {}

  public CapturerObserver getCapturerObserver() { return capturerObserver; }
}
