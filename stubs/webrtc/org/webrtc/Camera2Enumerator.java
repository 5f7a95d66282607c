// Stand-in for org.webrtc (stream-webrtc-android) on the JVM: two fake cameras, "0" (back) and "1" (front), and a capturer that tracks its state.
package org.webrtc;

public class Camera2Enumerator {
  static final String BACK = "0";
  static final String FRONT = "1";

  public Camera2Enumerator(android.content.Context context) {}

  public String[] getDeviceNames() { return new String[] {BACK, FRONT}; }

  public boolean isFrontFacing(String deviceName) { return FRONT.equals(deviceName); }

  public CameraVideoCapturer createCapturer(String deviceName,
      CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    return new Capturer(deviceName);
  }

  /** The capturer: no frames, just started/stopped and the current camera. */
  static final class Capturer implements CameraVideoCapturer {
    private volatile String camera;
    private volatile CapturerObserver observer;
    private volatile boolean capturing;

    Capturer(String camera) {
      this.camera = camera;
    }

    @Override public void initialize(SurfaceTextureHelper helper, android.content.Context context,
        CapturerObserver capturerObserver) {
      observer = capturerObserver;
    }

    @Override public void startCapture(int width, int height, int framerate) {
      if (capturing) return;
      capturing = true;
      if (observer != null) observer.onCapturerStarted(true);
    }

    @Override public void stopCapture() throws InterruptedException {
      if (!capturing) return;
      capturing = false;
      if (observer != null) observer.onCapturerStopped();
    }

    @Override public void dispose() {
      capturing = false;
    }

    /**
     * The handler is ignored in this stub, and the camera id just flips between the two ids.
     * WebRTC's capturer reports each switch to the handler.
     */
    @Override public void switchCamera(CameraSwitchHandler handler) {
      camera = FRONT.equals(camera) ? BACK : FRONT;
    }
  }
}
