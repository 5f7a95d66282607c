// Stand-in for org.webrtc (stream-webrtc-android) on the JVM: receiver of video frames.
package org.webrtc;

public interface VideoSink {
  void onFrame(VideoFrame frame);
}
