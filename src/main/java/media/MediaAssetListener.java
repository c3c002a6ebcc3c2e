package media;

/**
 * Told of a MediaAsset's playback; positions and durations in milliseconds.
 */
public interface MediaAssetListener
{
	void onError(MediaAsset.ErrorType error);

	void onProgress(long position, long duration);

	void onCompleted();

	void onPlaying();
}
