// Stand-in for org.webrtc (stream-webrtc-android) on the JVM: receiver of video frames (none are sent).
package org.webrtc;

public interface VideoSink {}
