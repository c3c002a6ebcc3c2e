package app.texture;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import media.ExoPlayerCallback;
import media.MediaAsset;
import media.TextureTypes;

import y0.e_2;
import y0.s_2;
import y0.t_2;

public class ExoPlayerTexture extends BaseTexture implements
    e_2.a_2,
    s_2.c_2,
    SurfaceTexture.OnFrameAvailableListener {

  private final s_2 player;
  private final ExoPlayerCallback listener;

  private SurfaceTexture surfaceTexture;
  private boolean frameAvailable;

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

    // The SurfaceTexture wraps the external OES texture just generated, so decoded video frames
    // land in it; the player receives a Surface over it.
    surfaceTexture = new SurfaceTexture(textureHandle);
    surfaceTexture.setOnFrameAvailableListener(this);

    Surface surface = new Surface(surfaceTexture);
    player.F(surface);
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
      // Detaching this object on pause stops player callbacks from reaching a paused texture;
      // onResume attaches it again.
      player.h(this);
      player.E(null);
    }
  }

  @Override
  public void onResume() {
    if(player != null) {
      player.f(this);
      player.E(this);
      // The player's H is called with zero on every resume.
      player.H(0.0F);
    }
  }

  @Override
  public void draw() {
    super.draw();

    // The frame is latched on the GL thread here, since the frame callback only sets a flag.
    if(surfaceTexture != null && frameAvailable) {
      surfaceTexture.updateTexImage();
    }

    if(player != null) {
      long position = player.m();
      long duration = player.getDuration();
      // Progress goes to the listener only when position or duration changed; the MIN_VALUE
      // starting values make the first draw always report.
      if (position != lastPosition || duration != lastDuration) {
        listener.onProgress(position, duration);
        lastPosition = position;
        lastDuration = duration;
      }
    }
  }

  @Override
  public void a(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    Log.d("EGO", "onVideoSizeChanged: width=" + width
        + ", height=" + height
        + ", unappliedRotationDegrees=" + unappliedRotationDegrees
        + ", pixelWidthHeightRatio=" + pixelWidthHeightRatio);
  }

  @Override
  public void b(Surface surface) {
    Log.d("EGO", "onRenderedFirstFrame");
    // Playback start is reported only when the player's d() is true at the first rendered frame.
    if (player.d()) {
      listener.onPlaybackStarted();
    }
  }

  @Override
  public void c(a1.d_2 decoderCounters) {
    Log.d("EGO", "onVideoDisabled: counters=" + decoderCounters);
  }

  @Override
  public void d(boolean playWhenReady, int playbackState) {
    Log.d("EGO", "onPlayerStateChanged: playWhenReady=" + playWhenReady + ", playbackState=" + playbackState);
    // 4: playback has ended
    if (playbackState == 4) {
      listener.onPlaybackCompleted();
    }
  }

  @Override
  public void e(boolean isLoading) {
    Log.d("EGO", "onLoadingChanged: isLoading=" + isLoading);
  }

  @Override
  public void f(y0.d_2 e) {
    // Error types 0, 1 and 2 map to not loaded, bad format and general; any other type is reported
    // as general too.
    switch (e.j) {
      case 0:
        Log.d("EGO", "onPlayerError (TYPE_SOURCE): " + e.getMessage(), e.e());
        listener.onPlaybackError(MediaAsset.ErrorType.NOT_LOADED);
        break;
      case 1:
        Log.d("EGO", "onPlayerError (TYPE_RENDERER, renderer " + player.C(e.k) + "): " + e.getMessage(), e.d());
        listener.onPlaybackError(MediaAsset.ErrorType.BAD_FORMAT);
        break;
      case 2:
        Log.d("EGO", "onPlayerError (TYPE_UNEXPECTED): " + e.getMessage(), e.f());
        listener.onPlaybackError(MediaAsset.ErrorType.GENERAL);
        break;
      default:
        Log.d("EGO", "onPlayerError: unknown type " + e.j + ": " + e.getMessage());
        listener.onPlaybackError(MediaAsset.ErrorType.GENERAL);
    }
  }

  @Override
  public void g() {
    Log.d("EGO", "onPositionDiscontinuity");
  }

  @Override
  public void h(t_2 timeline, Object manifest) {
    Log.d("EGO", "onTimelineChanged: timeline=" + timeline + ", manifest=" + manifest);
  }

}
