/*
 * Feeds video decoded by an ExoPlayer into an external OES texture. setupTexture wraps the GL
 * texture in a SurfaceTexture and hands its Surface to the player, and each draw latches the
 * newest frame once one has arrived. Player events arrive through Player.Listener, which is
 * registered only between onResume and onPause, and are forwarded to the callback as start,
 * completion and error. Progress is polled once per drawn frame but read and compared on the
 * player's application looper, so the last-reported values are only touched there.
 */
package app.texture;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import media.ExoPlayerCallback;
import media.MediaAsset;
import media.TextureTypes;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.video.VideoSize;

public class ExoPlayerTexture extends BaseTexture implements
    Player.Listener,
    SurfaceTexture.OnFrameAvailableListener {

  private final ExoPlayer player;
  private final ExoPlayerCallback listener;

  /**
   * Stays null until setupTexture runs, which is why draw checks it before latching frames.
   */
  private SurfaceTexture surfaceTexture;
  /**
   * Only ever set to true, so once the first frame arrives every later draw calls updateTexImage.
   */
  private boolean frameAvailable;

  /**
   * These sentinels are compared in reportProgress; starting at Long.MIN_VALUE makes the first
   * poll report whatever the player returns.
   */
  private long lastPosition = Long.MIN_VALUE;
  private long lastDuration = Long.MIN_VALUE;

  public ExoPlayerTexture(ExoPlayerCallback listener) {
    this.listener = listener;
    player = listener.getPlayer();
  }

  @Override
  public void setupTexture(int textureHandle){
    //Nearest-neighbour filtering, no smoothing
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

    // Creating the SurfaceTexture attaches it to the GL context current on this thread, using the
    // texture that initialize has just generated and bound.
    surfaceTexture = new SurfaceTexture(textureHandle);
    surfaceTexture.setOnFrameAvailableListener(this);

    final Surface surface = new Surface(surfaceTexture);
    // The player takes calls on its own looper only; this runs on the GL thread.
    new Handler(player.getApplicationLooper()).post(new Runnable() {
      @Override
      public void run() {
        player.setVideoSurface(surface);
      }
    });
  }

  @Override
  public void bindTexture(int id) {
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, id);
  }

  @Override
  public int getTextureType() {
    return TextureTypes.VIDEO;
  }

  @Override
  public void onFrameAvailable(SurfaceTexture surfaceTexture) {
    frameAvailable = true;
  }

  @Override
  public void onPause() {
    if(player != null) {
      player.removeListener(this);
    }
  }

  @Override
  public void onResume() {
    if(player != null) {
      player.addListener(this);
      // The volume is set to zero on every resume.
      player.setVolume(0.0F);
    }
  }

  @Override
  public void draw() {
    // The base draw binds the texture to unit 1 and points the sampler at it before the newest
    // frame is latched into it.
    super.draw();

    if(surfaceTexture != null && frameAvailable) {
      surfaceTexture.updateTexImage();
    }

    if(player != null) {
      // Each draw posts one task to the player's looper so that position and duration are read
      // there rather than on the GL thread.
      new Handler(player.getApplicationLooper()).post(new Runnable() {
        @Override
        public void run() {
          reportProgress();
        }
      });
    }
  }

  /** Runs on the player's looper. */
  void reportProgress() {
    long position = player.getCurrentPosition();
    long duration = player.getDuration();
    // Reports only on change: while playback is paused, repeated draws post tasks that find the
    // same values and send nothing.
    if (position != lastPosition || duration != lastDuration) {
      listener.onProgress(position, duration);
      lastPosition = position;
      lastDuration = duration;
    }
  }

  @Override
  public void onVideoSizeChanged(VideoSize size) {
    Log.d("EGO", "onVideoSizeChanged: width=" + size.width
        + ", height=" + size.height
        + ", unappliedRotationDegrees=" + size.unappliedRotationDegrees
        + ", pixelWidthHeightRatio=" + size.pixelWidthHeightRatio);
  }

  @Override
  public void onRenderedFirstFrame() {
    Log.d("EGO", "onRenderedFirstFrame");
    // Playback start is reported only when play-when-ready is set at the first rendered frame.
    if (player.getPlayWhenReady()) {
      listener.onPlaybackStarted();
    }
  }

  @Override
  public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    Log.d("EGO", "onPlayerStateChanged: playWhenReady=" + playWhenReady + ", playbackState=" + playbackState);
    // 4: playback has ended
    if (playbackState == 4) {
      listener.onPlaybackCompleted();
    }
  }

  @Override
  public void onLoadingChanged(boolean isLoading) {
    Log.d("EGO", "onLoadingChanged: isLoading=" + isLoading);
  }

  @Override
  public void onPlayerError(PlaybackException error) {
    // The error is cast to read its type, which picks the ErrorType: source failures become
    // NOT_LOADED, renderer failures BAD_FORMAT, and unexpected or unlisted types GENERAL.
    ExoPlaybackException e = (ExoPlaybackException) error;
    switch (e.type) {
      case 0:
        Log.d("EGO", "onPlayerError (TYPE_SOURCE): " + e.getMessage(), e.getSourceException());
        listener.onPlaybackError(MediaAsset.ErrorType.NOT_LOADED);
        break;
      case 1:
        Log.d("EGO", "onPlayerError (TYPE_RENDERER, renderer " + player.getRendererType(e.rendererIndex) + "): " + e.getMessage(), e.getRendererException());
        listener.onPlaybackError(MediaAsset.ErrorType.BAD_FORMAT);
        break;
      case 2:
        Log.d("EGO", "onPlayerError (TYPE_UNEXPECTED): " + e.getMessage(), e.getUnexpectedException());
        listener.onPlaybackError(MediaAsset.ErrorType.GENERAL);
        break;
      default:
        Log.d("EGO", "onPlayerError: unknown type " + e.type + ": " + e.getMessage());
        listener.onPlaybackError(MediaAsset.ErrorType.GENERAL);
    }
  }

  @Override
  public void onPositionDiscontinuity(int reason) {
    Log.d("EGO", "onPositionDiscontinuity");
  }

  @Override
  public void onTimelineChanged(Timeline timeline, int reason) {
    Log.d("EGO", "onTimelineChanged: timeline=" + timeline + ", reason=" + reason);
  }

}
