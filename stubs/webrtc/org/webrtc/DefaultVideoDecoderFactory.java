// Stand-in for org.webrtc (stream-webrtc-android) on the JVM: the default decoder factory; decodes nothing.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}
}
