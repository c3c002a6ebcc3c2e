package ego;

import se.torvatec.app.extern.R;

/** The player's view ids. */
public final class IdRes
{
	public static final int back_button = R.id.back_button;
	public static final int button_bar = R.id.button_bar;
	public static final int footerContainer = R.id.footerContainer;
	public static final int frame_container = R.id.frame_container;
	public static final int fullscreen_button = R.id.fullscreen_button;
	public static final int headerContainer = R.id.headerContainer;
	public static final int mainContainer = R.id.mainContainer;
	public static final int message = R.id.message;
	public static final int orientation_button = R.id.orientation_button;
	public static final int overlay = R.id.overlay;
	public static final int play_button = R.id.play_button;
	public static final int progress_bar = R.id.progress_bar;
	public static final int scale_bar = R.id.ego_scale_bar;
	public static final int seek_bar = R.id.seek_bar;
	public static final int seek_bar_row = R.id.seek_bar_row;
	public static final int settings_button = R.id.settings_button;
	public static final int stop_button = R.id.stop_button;
	public static final int text_size_bar = R.id.ego_text_size_bar;
	public static final int title = R.id.title;
	public static final int top_bar = R.id.top_bar;
}
