package media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

import app.log.Logger;

/**
 * A video file played by the platform MediaPlayer. It is prepared on the first start and again
 * after a stop.
 */
public class MediaPlayerAsset implements MediaAsset, MediaPlayerCallback
{
	private final Context context;
	private final Uri uri;
	private final MediaPlayer player = new MediaPlayer();
	private MediaAssetListener listener;
	private boolean preparing;
	private boolean prepared;
	private boolean playWhenPrepared;

	public MediaPlayerAsset(Context context, String uri)
	{
		this.context = context;
		this.uri = Uri.parse(uri);
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				onPlayerPrepared(mp);
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				onPlaybackCompleted();
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				onPlaybackError(ErrorType.GENERAL);
				return true;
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
		if (prepared)
		{
			player.start();
			onPlaybackStarted();
			return;
		}
		playWhenPrepared = true;
		if (!preparing)
		{
			try
			{
				player.setDataSource(context, uri);
				preparing = true;
				player.prepareAsync();
			}
			catch (IOException | RuntimeException e)
			{
				Logger.warn("Could not open video " + uri, e);
				onPlaybackError(ErrorType.NOT_LOADED);
			}
		}
	}

	@Override
	public void pause()
	{
		playWhenPrepared = false;
		if (prepared && player.isPlaying())
		{
			player.pause();
		}
	}

	@Override
	public void stop()
	{
		playWhenPrepared = false;
		preparing = false;
		prepared = false;
		player.reset();
		onPlaybackCompleted();
	}

	@Override
	public void seekTo(long position)
	{
		if (prepared)
		{
			player.seekTo((int) position);
			onProgress((int) position, player.getDuration());
		}
	}

	@Override
	public MediaPlayer getPlayer()
	{
		return player;
	}

	@Override
	public void onProgress(int position, int duration)
	{
		if (listener != null)
		{
			listener.onProgress(position, duration);
		}
	}

	@Override
	public void onPlayerPrepared(MediaPlayer mp)
	{
		preparing = false;
		prepared = true;
		onProgress(mp.getCurrentPosition(), mp.getDuration());
		if (playWhenPrepared)
		{
			start();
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
		// The texture's error listener calls this too, so the player is reset for a new start here.
		preparing = false;
		prepared = false;
		player.reset();
		if (listener != null)
		{
			listener.onError(error);
		}
	}
}
