// Stand-in for org.webrtc (stream-webrtc-android) on the JVM: a microphone source that produces nothing.
package org.webrtc;

public class AudioSource extends MediaSource {
  AudioSource() {}
}
