// Stand-in for org.webrtc (stream-webrtc-android) on the JVM: an audio track (no sound).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  AudioTrack(String id) { super(id, AUDIO_TRACK_KIND); }
}
