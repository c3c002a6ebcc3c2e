package media;

/**
 * A playable video.
 */
public interface MediaAsset
{
	enum ErrorType
	{
		NOT_LOADED,
		BAD_FORMAT,
		GENERAL
	}

	void setListener(MediaAssetListener listener);

	void start();

	void pause();

	/** Ends playback: the asset rewinds and reports completion. */
	void stop();

	void seekTo(long position);
}
