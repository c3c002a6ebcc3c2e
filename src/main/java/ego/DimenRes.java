package ego;

import se.torvatec.app.extern.R;

/** The player's dimensions. */
public final class DimenRes
{
	public static final int text_size = R.dimen.ego_text_size;
}
