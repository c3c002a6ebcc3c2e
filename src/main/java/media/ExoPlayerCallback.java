package media;

import com.google.android.exoplayer2.ExoPlayer;

/**
 * What ExoPlayerTexture reports its player's events to.
 */
public interface ExoPlayerCallback
{
	ExoPlayer getPlayer();

	void onProgress(long position, long duration);

	void onPlaybackStarted();

	void onPlaybackCompleted();

	void onPlaybackError(MediaAsset.ErrorType error);
}
