// Stand-in for org.webrtc (stream-webrtc-android) on the JVM: a SurfaceView sink that counts frames and draws nothing.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

public class SurfaceViewRenderer extends android.view.SurfaceView
    implements SurfaceHolder.Callback, VideoSink, RendererCommon.RendererEvents {
  private volatile RendererCommon.RendererEvents events;
  private volatile boolean initialized;
  private volatile boolean mirror;
  private volatile boolean hardwareScaler;
  private volatile int frames;

  public SurfaceViewRenderer(Context context) {
    super(context);
  }

  public SurfaceViewRenderer(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    events = rendererEvents;
    frames = 0;
    initialized = true;
  }

  public void release() {
    initialized = false;
    events = null;
  }

  public void setMirror(boolean mirror) { this.mirror = mirror; }

  public void setEnableHardwareScaler(boolean enabled) { hardwareScaler = enabled; }

  @Override public void onFrame(VideoFrame frame) {
    if (!initialized) return;
    if (frames++ == 0) onFirstFrameRendered();
  }

  @Override public void surfaceCreated(SurfaceHolder holder) {}

  @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

  @Override public void surfaceDestroyed(SurfaceHolder holder) {}

  @Override public void onFirstFrameRendered() {
    RendererCommon.RendererEvents e = events;
    if (e != null) e.onFirstFrameRendered();
  }

  @Override public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
    RendererCommon.RendererEvents e = events;
    if (e != null) e.onFrameResolutionChanged(videoWidth, videoHeight, rotation);
  }

  boolean isInitialized() { return initialized; }

  boolean isMirror() { return mirror; }

  int framesRendered() { return frames; }
}
