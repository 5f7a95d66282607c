// Stand-in for org.webrtc (stream-webrtc-android) on the JVM: constraints passed around and ignored.
package org.webrtc;

public class MediaConstraints {
  public MediaConstraints() {}
}
