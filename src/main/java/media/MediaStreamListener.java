package media;

/**
 * Told when a BitmapSource's image is loaded or fails.
 */
public interface MediaStreamListener
{
	void onError(BitmapSource.ErrorType error);

	void onStarted();
}
