package se.evrivik.lib.menu;

import se.torvatec.app.extern.R;

public final class ColorIds {
    public static final int attachedTint = R.color.attachedTint;
    public static final int attachmentDialogTint = R.color.attachmentDialogTint;
    public static final int contact_icon_tint = R.color.contact_icon_tint;
    public static final int locationDialogTint = R.color.locationDialogTint;
    public static final int locationTint = R.color.locationTint;
    public static final int noLocationTint = R.color.noLocationTint;
    public static final int unattachedTint = R.color.unattachedTint;
}
