// Stand-in for org.webrtc (stream-webrtc-android) on the JVM: two fake cameras, "0" (back) and "1" (front), and a capturer that tracks its state.
package org.webrtc;

public class Camera2Enumerator implements CameraEnumerator {
  static final String BACK = "0";
  static final String FRONT = "1";

  public Camera2Enumerator(android.content.Context context) {}

  public String[] getDeviceNames() { return new String[] {BACK, FRONT}; }

  public boolean isFrontFacing(String deviceName) { return FRONT.equals(deviceName); }

  public boolean isBackFacing(String deviceName) { return BACK.equals(deviceName); }

  public CameraVideoCapturer createCapturer(String deviceName,
      CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    return new Capturer(deviceName, eventsHandler);
  }

  /** The capturer: no frames, just started/stopped and the current camera. */
  static final class Capturer implements CameraVideoCapturer {
    private final CameraEventsHandler events;
    private volatile String camera;
    private volatile CapturerObserver observer;
    private volatile boolean capturing;
    private volatile boolean disposed;

    Capturer(String camera, CameraEventsHandler events) {
      this.camera = camera;
      this.events = events;
    }

    @Override public void initialize(SurfaceTextureHelper helper, android.content.Context context,
        CapturerObserver capturerObserver) {
      observer = capturerObserver;
    }

    @Override public void startCapture(int width, int height, int framerate) {
      if (capturing) return;
      capturing = true;
      if (events != null) events.onCameraOpening(camera);
      if (observer != null) observer.onCapturerStarted(true);
    }

    @Override public void stopCapture() throws InterruptedException {
      if (!capturing) return;
      capturing = false;
      if (observer != null) observer.onCapturerStopped();
      if (events != null) events.onCameraClosed();
    }

    @Override public void changeCaptureFormat(int width, int height, int framerate) {}

    @Override public void dispose() {
      capturing = false;
      disposed = true;
    }

    @Override public boolean isScreencast() { return false; }

    @Override public void switchCamera(CameraSwitchHandler handler) {
      switchTo(handler, FRONT.equals(camera) ? BACK : FRONT);
    }

    @Override public void switchCamera(CameraSwitchHandler handler, String cameraName) {
      if (!BACK.equals(cameraName) && !FRONT.equals(cameraName)) {
        if (handler != null) handler.onCameraSwitchError("Attempted to switch to unknown camera device " + cameraName);
        return;
      }
      switchTo(handler, cameraName);
    }

    private void switchTo(CameraSwitchHandler handler, String cameraName) {
      camera = cameraName;
      if (handler != null) handler.onCameraSwitchDone(FRONT.equals(cameraName));
    }

    boolean isCapturing() { return capturing; }

    boolean isDisposed() { return disposed; }

    String cameraName() { return camera; }

    boolean isFrontCamera() { return FRONT.equals(camera); }
  }
}
