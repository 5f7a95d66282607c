// Stand-in for org.webrtc (stream-webrtc-android) on the JVM: a video track that keeps its sinks.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
  private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

  VideoTrack(String id) { super(id, VIDEO_TRACK_KIND); }

  public void addSink(VideoSink sink) {
    if (sink == null) throw new IllegalArgumentException("The VideoSink is not allowed to be null");
    if (!sinks.contains(sink)) sinks.add(sink);
  }
}
