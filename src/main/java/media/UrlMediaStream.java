package media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import app.log.Logger;

/**
 * An image fetched from a URL.
 */
public class UrlMediaStream implements BitmapSource
{
	private final String uri;
	private MediaStreamListener listener;

	public UrlMediaStream(String uri)
	{
		this.uri = uri;
	}

	@Override
	public void setListener(MediaStreamListener listener)
	{
		this.listener = listener;
	}

	@Override
	public Bitmap loadBitmap(int maxSize)
	{
		byte[] data;
		try (InputStream in = new URL(uri).openStream())
		{
			data = readAll(in);
		}
		catch (IOException e)
		{
			Logger.warn("Could not load image " + uri, e);
			if (listener != null)
			{
				listener.onError(ErrorType.NOT_LOADED);
			}
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		options.inSampleSize = 1;
		while (maxSize > 0 && Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxSize)
		{
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (listener != null)
		{
			if (bitmap == null)
			{
				listener.onError(ErrorType.BAD_FORMAT);
			}
			else
			{
				listener.onStarted();
			}
		}
		return bitmap;
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0)
		{
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
