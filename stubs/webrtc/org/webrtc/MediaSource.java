// Stand-in for org.webrtc (stream-webrtc-android) on the JVM: base of audio/video sources.
package org.webrtc;

public class MediaSource {
  MediaSource() {}
}
