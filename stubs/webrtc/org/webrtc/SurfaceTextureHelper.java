// Stand-in for org.webrtc (stream-webrtc-android) on the JVM: a named texture helper with no texture.
package org.webrtc;

public class SurfaceTextureHelper {
  private final String threadName;
  private volatile boolean disposed;

  private SurfaceTextureHelper(String threadName) { this.threadName = threadName; }

  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return new SurfaceTextureHelper(threadName);
  }

  public void dispose() { disposed = true; }

  boolean isDisposed() { return disposed; }
}
