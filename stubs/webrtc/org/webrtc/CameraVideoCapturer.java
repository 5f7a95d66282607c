// Stand-in for org.webrtc (stream-webrtc-android) on the JVM: a camera capturer that can switch between cameras.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
  interface CameraEventsHandler {}

  interface CameraSwitchHandler {}

  void switchCamera(CameraSwitchHandler switchEventsHandler);
}
