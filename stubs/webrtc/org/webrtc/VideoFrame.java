// Stand-in for org.webrtc (stream-webrtc-android) on the JVM: an empty video frame (no media).
package org.webrtc;

public class VideoFrame {}
