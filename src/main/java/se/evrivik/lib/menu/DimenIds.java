package se.evrivik.lib.menu;

import se.torvatec.app.extern.R;

public final class DimenIds {
    public static final int attachmentCornerRadius = R.dimen.attachmentCornerRadius;
    public static final int attachmentHeight = R.dimen.attachmentHeight;
    public static final int attachmentImageInset = R.dimen.attachmentImageInset;
    public static final int attachmentWidth = R.dimen.attachmentWidth;
    public static final int iconPadding = R.dimen.iconPadding;
    public static final int icon_entry_size = R.dimen.icon_entry_size;
}
