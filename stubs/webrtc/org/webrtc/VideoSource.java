// Stand-in for org.webrtc (stream-webrtc-android) on the JVM: a video source whose capturer observer hands frames to the tracks made from it.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource extends MediaSource {
  private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
  private volatile boolean capturerRunning;
  private final CapturerObserver capturerObserver = new CapturerObserver() {
    @Override public void onCapturerStarted(boolean success) { capturerRunning = success; }

    @Override public void onCapturerStopped() { capturerRunning = false; }

    @Override public void onFrameCaptured(VideoFrame frame) {
      for (VideoTrack track : tracks) track.deliver(frame);
    }
  };

  VideoSource() {}

  public CapturerObserver getCapturerObserver() { return capturerObserver; }

  void attach(VideoTrack track) { tracks.add(track); }

  boolean isCapturerRunning() { return capturerRunning; }
}
