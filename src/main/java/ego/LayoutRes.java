package ego;

import se.torvatec.app.extern.R;

/** The player's layouts. */
public final class LayoutRes
{
	public static final int activity_player = R.layout.ego_player;
	public static final int egoSettings = R.layout.ego_settings;
	public static final int settings_fragment = R.layout.ego_settings_fragment;
}
