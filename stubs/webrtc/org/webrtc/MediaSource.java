// Stand-in for org.webrtc (stream-webrtc-android) on the JVM: base of audio/video sources; only remembers dispose.
package org.webrtc;

public class MediaSource {
  private volatile boolean disposed;

  MediaSource() {}

  public void dispose() { disposed = true; }

  boolean isDisposed() { return disposed; }
}
