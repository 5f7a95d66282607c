// Stand-in for org.webrtc (stream-webrtc-android) on the JVM: what a capturer reports to its video source.
package org.webrtc;

public interface CapturerObserver {
  void onCapturerStarted(boolean success);

  void onCapturerStopped();
}
