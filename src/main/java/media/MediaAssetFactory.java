package media;

import android.content.Context;

/**
 * Makes the asset that plays a video URI in the given stream format.
 */
public class MediaAssetFactory
{
	/**
	 * Null when no player supports the format.
	 */
	public MediaAsset create(Context context, String uri, StreamFormat format)
	{
		if (format == StreamFormat.FILE)
		{
			return new MediaPlayerAsset(context, uri);
		}
		if (format == StreamFormat.STREAM)
		{
			return new ExoPlayerAsset(context, uri);
		}
		return null;
	}
}
