// Stand-in for org.webrtc (stream-webrtc-android) on the JVM: a SurfaceView sink that draws nothing.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;

public class SurfaceViewRenderer extends android.view.SurfaceView implements VideoSink {
  public SurfaceViewRenderer(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {}

  public void release() {}

  public void setMirror(boolean mirror) {}
}
