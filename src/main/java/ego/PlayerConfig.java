package ego;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player's settings: the view's scale (zoom) and the text size in dp, kept in preferences.
 */
public class PlayerConfig
{
	private static final String PREFS = "se.evrivik.lib.egomfr.PlayerConfig";

	public Float scale = 1f;
	public Float textSize = 16f;

	public static PlayerConfig create()
	{
		return new PlayerConfig();
	}

	public void init(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		scale = prefs.getFloat("scale", scale);
		textSize = prefs.getFloat("textSize", textSize);
	}

	public void save(Context context)
	{
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putFloat("scale", scale)
				.putFloat("textSize", textSize)
				.apply();
	}
}
