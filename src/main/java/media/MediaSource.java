package media;

import android.content.Context;

import app.texture.BaseTexture;
import app.texture.BitmapTexture;
import app.texture.ExoPlayerTexture;
import app.texture.MediaPlayerTexture;
import drawable.DrawableBase;
import sphere.TexturedSphere;

/**
 * What the player shows: a video asset's or an image's texture on the sphere. The sphere is made
 * on the GL thread; pause and resume reach it through its pause and resume hooks.
 */
public class MediaSource
{
	private final Context context;
	private final BaseTexture texture;
	private DrawableBase drawable;
	private boolean paused;

	MediaSource(Context context, BaseTexture texture)
	{
		this.context = context;
		this.texture = texture;
	}

	public static MediaSource forAsset(Context context, MediaAsset asset)
	{
		if (asset instanceof ExoPlayerCallback)
		{
			return new MediaSource(context, new ExoPlayerTexture((ExoPlayerCallback) asset));
		}
		return new MediaSource(context, new MediaPlayerTexture((MediaPlayerCallback) asset));
	}

	public static MediaSource forStream(Context context, BitmapSource source)
	{
		return new MediaSource(context, new BitmapTexture(source));
	}

	/**
	 * Makes the sphere (seen from inside) with this source's texture; on the GL thread.
	 */
	synchronized DrawableBase createDrawable()
	{
		drawable = new TexturedSphere(context, true, 1f, 32, 64, texture);
		drawable.createProgram();
		return drawable;
	}

	public synchronized void pause()
	{
		if (drawable != null && !paused)
		{
			drawable.pause();
		}
		paused = true;
	}

	public synchronized void resume()
	{
		if (drawable != null && paused)
		{
			drawable.resume();
		}
		paused = false;
	}
}
