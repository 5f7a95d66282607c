// Stand-in for org.webrtc (stream-webrtc-android) on the JVM: a source of frames that can be started and stopped.
package org.webrtc;

public interface VideoCapturer {
  void initialize(SurfaceTextureHelper surfaceTextureHelper, android.content.Context applicationContext,
      CapturerObserver capturerObserver);

  void startCapture(int width, int height, int framerate);

  void stopCapture() throws InterruptedException;

  void dispose();
}
