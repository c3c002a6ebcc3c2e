package media;

import android.media.MediaPlayer;

/**
 * What MediaPlayerTexture reports its MediaPlayer's events to.
 */
public interface MediaPlayerCallback
{
	MediaPlayer getPlayer();

	void onProgress(int position, int duration);

	void onPlayerPrepared(MediaPlayer player);

	void onPlaybackStarted();

	void onPlaybackCompleted();

	void onPlaybackError(MediaAsset.ErrorType error);
}
