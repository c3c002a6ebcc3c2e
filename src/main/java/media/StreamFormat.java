package media;

/**
 * How a video URI is played: FILE through the platform MediaPlayer, STREAM through ExoPlayer.
 */
public enum StreamFormat
{
	FILE,
	STREAM;

	/**
	 * Matches the name case-insensitively; an unknown name gives null, which no player supports.
	 */
	public static StreamFormat fromString(String name)
	{
		for (StreamFormat format : values())
		{
			if (format.name().equalsIgnoreCase(name))
			{
				return format;
			}
		}
		return null;
	}
}
