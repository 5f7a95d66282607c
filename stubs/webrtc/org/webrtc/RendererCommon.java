// Stand-in for org.webrtc (stream-webrtc-android) on the JVM: renderer callbacks.
package org.webrtc;

public class RendererCommon {
  public interface RendererEvents {}
}
