package media;

import android.content.Context;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;

/**
 * A video stream played by ExoPlayer, on the looper of the thread that creates it.
 */
public class ExoPlayerAsset implements MediaAsset, ExoPlayerCallback
{
	private final ExoPlayer player;
	private MediaAssetListener listener;

	public ExoPlayerAsset(Context context, String uri)
	{
		player = new ExoPlayer.Builder(context).build();
		player.setMediaItem(MediaItem.fromUri(uri));
		player.addListener(new Player.Listener()
		{
			@Override
			public void onIsPlayingChanged(boolean isPlaying)
			{
				if (isPlaying)
				{
					onPlaybackStarted();
				}
			}

			@Override
			public void onPlaybackStateChanged(int state)
			{
				if (state == Player.STATE_ENDED)
				{
					onPlaybackCompleted();
				}
			}
		});
	}

	@Override
	public void setListener(MediaAssetListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void start()
	{
		if (player.getPlaybackState() == ExoPlayer.STATE_IDLE)
		{
			player.prepare();
		}
		player.setPlayWhenReady(true);
	}

	@Override
	public void pause()
	{
		player.setPlayWhenReady(false);
	}

	@Override
	public void stop()
	{
		player.stop();
		player.seekTo(0);
		onPlaybackCompleted();
	}

	@Override
	public void seekTo(long position)
	{
		player.seekTo(position);
	}

	@Override
	public ExoPlayer getPlayer()
	{
		return player;
	}

	@Override
	public void onProgress(long position, long duration)
	{
		if (listener != null)
		{
			listener.onProgress(position, duration);
		}
	}

	@Override
	public void onPlaybackStarted()
	{
		if (listener != null)
		{
			listener.onPlaying();
		}
	}

	@Override
	public void onPlaybackCompleted()
	{
		if (listener != null)
		{
			listener.onCompleted();
		}
	}

	@Override
	public void onPlaybackError(ErrorType error)
	{
		if (listener != null)
		{
			listener.onError(error);
		}
	}
}
