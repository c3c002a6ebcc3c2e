package media;

import android.graphics.Bitmap;

/**
 * An image to show on the sphere.
 */
public interface BitmapSource
{
	enum ErrorType
	{
		NOT_LOADED,
		BAD_FORMAT
	}

	/**
	 * Loads the image, scaled down so that no side exceeds maxSize; null when it fails.
	 */
	Bitmap loadBitmap(int maxSize);

	void setListener(MediaStreamListener listener);
}
