package ego;

import se.torvatec.app.extern.R;

/** The player's strings. */
public final class StringRes
{
	public static final int bad_format = R.string.ego_bad_format;
	public static final int enter_fullscreen = R.string.ego_enter_fullscreen;
	public static final int enter_landscape = R.string.ego_enter_landscape;
	public static final int error_loading = R.string.ego_error_loading;
	public static final int exit_fullscreen = R.string.ego_exit_fullscreen;
	public static final int exit_landscape = R.string.ego_exit_landscape;
	public static final int loading_timeout = R.string.ego_loading_timeout;
	public static final int pause = R.string.ego_pause;
	public static final int play = R.string.ego_play;
}
