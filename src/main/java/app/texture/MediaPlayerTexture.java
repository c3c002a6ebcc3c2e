/*
 * Feeds video decoded by a platform MediaPlayer into an external OES texture. setupTexture wraps
 * the GL texture in a SurfaceTexture whose Surface becomes the player's output, and each draw
 * latches the newest frame once one has arrived. onResume registers this object for five player
 * events and starts playback, while onPause pauses and clears them again. Unlike the ExoPlayer
 * variant, progress is read directly on the GL thread during draw. Errors are mapped from the
 * extra code to an ErrorType, and preparation and completion are forwarded to the callback.
 */
package app.texture;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import media.MediaPlayerCallback;
import media.TextureTypes;
import media.MediaAsset;

public class MediaPlayerTexture extends BaseTexture implements
    SurfaceTexture.OnFrameAvailableListener,
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener,
    MediaPlayer.OnInfoListener,
    MediaPlayer.OnPreparedListener,
    MediaPlayer.OnSeekCompleteListener {

  private final MediaPlayer mediaPlayer;
  private final MediaPlayerCallback listener;

  /**
   * Stays null until setupTexture runs, so draw checks it before latching frames.
   */
  private SurfaceTexture surfaceTexture;
  /**
   * Only ever set to true, so after the first frame every draw calls updateTexImage.
   */
  private boolean frameAvailable;

  /**
   * These sentinels make the first draw report progress unless onPrepared has already overwritten
   * them with the player's own values.
   */
  private int lastPosition = Integer.MIN_VALUE;
  private int lastDuration = Integer.MIN_VALUE;

  public MediaPlayerTexture(MediaPlayerCallback listener) {
    this.listener = listener;
    mediaPlayer = listener.getPlayer();
  }

  @Override
  public void setupTexture(int textureHandle){
    //Nearest-neighbour filtering, no smoothing
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

    surfaceTexture = new SurfaceTexture(textureHandle);
    surfaceTexture.setOnFrameAvailableListener(this);

    Surface surface = new Surface(surfaceTexture);
    mediaPlayer.setSurface(surface);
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
    if(mediaPlayer != null) {
      // Playback pauses and then all five listeners are detached, so no player event reaches this
      // object until onResume attaches them again.
      mediaPlayer.pause();
      mediaPlayer.setOnCompletionListener(null);
      mediaPlayer.setOnErrorListener(null);
      mediaPlayer.setOnInfoListener(null);
      mediaPlayer.setOnPreparedListener(null);
      mediaPlayer.setOnSeekCompleteListener(null);
    }
  }

  @Override
  public void onResume() {
    if(mediaPlayer != null) {
      // All five listeners are attached before start, so events raised once playback begins reach
      // this object.
      mediaPlayer.setOnPreparedListener(this);
      mediaPlayer.setOnInfoListener(this);
      mediaPlayer.setOnSeekCompleteListener(this);
      mediaPlayer.setOnErrorListener(this);
      mediaPlayer.setOnCompletionListener(this);
      mediaPlayer.start();
    }
  }

  @Override
  public void draw() {
    super.draw();

    if(surfaceTexture != null && frameAvailable) {
      surfaceTexture.updateTexImage();
    }

    if(mediaPlayer != null) {
      // Both values are read from the player on the GL thread every frame, but the callback fires
      // only when one changes; a video paused at 5000 ms reports once and then stays quiet.
      int position = mediaPlayer.getCurrentPosition();
      int duration = mediaPlayer.getDuration();
      if(position != lastPosition || duration != lastDuration) {
        listener.onProgress(position, duration);
        lastPosition = position;
        lastDuration = duration;
      }
    }
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    Log.d("EGO", "onCompletion");
    listener.onPlaybackCompleted();
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    // The what code is only logged; the ErrorType sent depends solely on extra: IO and timeouts
    // become NOT_LOADED, malformed or unsupported media BAD_FORMAT, and system or unlisted codes
    // GENERAL.
    switch (what) {
      case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
        Log.d("EGO", "onError: MEDIA_ERROR_SERVER_DIED");
        break;
      case MediaPlayer.MEDIA_ERROR_UNKNOWN:
        Log.d("EGO", "onError: MEDIA_ERROR_UNKNOWN");
        break;
      default:
        Log.d("EGO", "onError: Unknown media error: what=" + what);
    }

    switch (extra) {
      case MediaPlayer.MEDIA_ERROR_IO:
        Log.d("EGO", "onError: MEDIA_ERROR_IO");
        listener.onPlaybackError(MediaAsset.ErrorType.NOT_LOADED);
        break;
      case MediaPlayer.MEDIA_ERROR_MALFORMED:
        Log.d("EGO", "onError: MEDIA_ERROR_MALFORMED");
        listener.onPlaybackError(MediaAsset.ErrorType.BAD_FORMAT);
        break;
      case MediaPlayer.MEDIA_ERROR_SYSTEM:
        Log.d("EGO", "onError: MEDIA_ERROR_SYSTEM");
        listener.onPlaybackError(MediaAsset.ErrorType.GENERAL);
        break;
      case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
        Log.d("EGO", "onError: MEDIA_ERROR_TIMED_OUT");
        listener.onPlaybackError(MediaAsset.ErrorType.NOT_LOADED);
        break;
      case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
        Log.d("EGO", "onError: MEDIA_ERROR_UNSUPPORTED");
        listener.onPlaybackError(MediaAsset.ErrorType.BAD_FORMAT);
        break;
      default:
        Log.d("EGO", "onError: Unknown media error: extra=" + extra);
        listener.onPlaybackError(MediaAsset.ErrorType.GENERAL);
    }
    // Returning false tells MediaPlayer the error was not handled, so it then calls the completion
    // listener, and the callback sees completion after the error.
    return false;
  }

  @Override
  public boolean onInfo(MediaPlayer mp, int what, int extra) {
    switch (what) {
      case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
        Log.d("EGO", "onInfo: MEDIA_INFO_BAD_INTERLEAVING");
        break;
      case MediaPlayer.MEDIA_INFO_BUFFERING_END:
        Log.d("EGO", "onInfo: MEDIA_INFO_BUFFERING_END");
        break;
      case MediaPlayer.MEDIA_INFO_BUFFERING_START:
        Log.d("EGO", "onInfo: MEDIA_INFO_BUFFERING_START");
        break;
      case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
        Log.d("EGO", "onInfo: MEDIA_INFO_METADATA_UPDATE");
        break;
      case 703: // network bandwidth info; the framework constant is hidden
        Log.d("EGO", "onInfo: MEDIA_INFO_NETWORK_BANDWIDTH: " + extra);
        break;
      case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
        Log.d("EGO", "onInfo: MEDIA_INFO_NOT_SEEKABLE");
        break;
      case MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
        Log.d("EGO", "onInfo: MEDIA_INFO_SUBTITLE_TIMED_OUT");
        break;
      case MediaPlayer.MEDIA_INFO_UNKNOWN:
        Log.d("EGO", "onInfo: MEDIA_INFO_UNKNOWN");
        break;
      case MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
        Log.d("EGO", "onInfo: MEDIA_INFO_UNSUPPORTED_SUBTITLE");
        break;
      case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
        Log.d("EGO", "onInfo: MEDIA_INFO_VIDEO_RENDERING_START");
        break;
      case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
        Log.d("EGO", "onInfo: MEDIA_INFO_VIDEO_TRACK_LAGGING");
        break;
      default:
        Log.d("EGO", "onInfo: Unknown media info: what=" + what + ", extra=" + extra);
    }
    return false;
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    Log.d("EGO", "onPrepared");
    // Seeding the last values from the prepared player means draw reports only once position or
    // duration moves away from them.
    lastPosition = mediaPlayer.getCurrentPosition();
    lastDuration = mediaPlayer.getDuration();
    // The callback is told the player is prepared and then that playback started, in that order,
    // each time preparation completes.
    listener.onPlayerPrepared(mediaPlayer);
    listener.onPlaybackStarted();
  }

  @Override
  public void onSeekComplete(MediaPlayer mp) {
    Log.d("EGO", "onSeekComplete");
  }

}
