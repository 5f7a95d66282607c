// Stand-in for org.webrtc (stream-webrtc-android) on the JVM: an EGL holder with a fake context, no GL.
package org.webrtc;

public interface EglBase {
  interface Context {}

  static EglBase create() {
    return new EglBase() {
      private final Context context = new Context() {};

      @Override public Context getEglBaseContext() { return context; }

      @Override public void release() {}
    };
  }

  Context getEglBaseContext();

  void release();
}
