// Stand-in for org.webrtc (stream-webrtc-android) on the JVM: a texture helper with no texture.
package org.webrtc;

public class SurfaceTextureHelper {
  private SurfaceTextureHelper() {}

  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return new SurfaceTextureHelper();
  }

  public void dispose() {}
}
