// Stand-in for org.webrtc (stream-webrtc-android) on the JVM: makes connections, sources and tracks; owns the one signaling thread for callbacks.
package org.webrtc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class PeerConnectionFactory {
  private static volatile boolean initialized;

  private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "signaling_thread");
    t.setDaemon(true);
    return t;
  });

  private PeerConnectionFactory() {}

  public static class InitializationOptions {
    private InitializationOptions() {}

    public static Builder builder(android.content.Context applicationContext) {
      return new Builder();
    }

    public static class Builder {
      private Builder() {}

      public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
    }
  }

  public static class Builder {
    private Builder() {}

    /**
     * Ignores the encoder factory, unlike the library, whose builder keeps it for the factory it
     * creates.
     */
    public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) { return this; }

    public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) { return this; }

    public PeerConnectionFactory createPeerConnectionFactory() {
      if (!initialized) {
        throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a "
            + "PeerConnectionFactory.");
      }
      return new PeerConnectionFactory();
    }
  }

  public static void initialize(InitializationOptions options) {
    if (options == null) throw new NullPointerException("options");
    initialized = true;
  }

  public static Builder builder() { return new Builder(); }

  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
      PeerConnection.Observer observer) {
    // Ignores rtcConfig, unlike the library, which passes the configuration to the native
    // connection.
    return new PeerConnection(this, observer);
  }

  public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }

  public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }

  public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }

  /**
   * Ignores the source, so unlike in the library the track is not tied to it.
   */
  public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id); }

  public void dispose() { signalingThread.shutdown(); }

  /** Runs a callback on this factory's signaling thread (dropped once the factory is disposed). */
  void post(Runnable callback) {
    try {
      signalingThread.execute(callback);
    } catch (RejectedExecutionException disposed) {
      // factory disposed: callbacks are no longer delivered
    }
  }
}
