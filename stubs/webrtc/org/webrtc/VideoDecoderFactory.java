// Stand-in for org.webrtc (stream-webrtc-android) on the JVM: marker type for the decoder factory handed to the builder.
package org.webrtc;

public interface VideoDecoderFactory {}
