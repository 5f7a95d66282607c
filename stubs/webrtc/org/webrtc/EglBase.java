// Stand-in for org.webrtc (stream-webrtc-android) on the JVM: an EGL holder with a fake context handle, no GL.
package org.webrtc;

public interface EglBase {
  interface Context {
    long getNativeEglContext();
  }

  static EglBase create() {
    return new EglBase() {
      private final long handle = 1L + (System.nanoTime() & 0xffffffL);
      private final Context context = () -> handle;

      @Override public Context getEglBaseContext() { return context; }

      @Override public void release() {}
    };
  }

  Context getEglBaseContext();

  void release();
}
