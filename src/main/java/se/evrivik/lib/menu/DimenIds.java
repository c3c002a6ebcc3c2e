package se.evrivik.lib.menu;

import se.torvatec.app.extern.R;

public final class DimenIds {
    public static final int MAP_PADDING = R.dimen.map_padding;
    public static final int V = R.dimen.carouselNavigatorDividerHeight;
    public static final int W = R.dimen.carouselNavigatorButtonWidth;
    public static final int WidgetMargin = R.dimen.WidgetMargin;
    public static final int accessibilityTabTextSize = R.dimen.accessibilityTabTextSize;
    public static final int accessibilityTabTextSizeSelected = R.dimen.accessibilityTabTextSizeSelected;
    public static final int attachmentCornerRadius = R.dimen.attachmentCornerRadius;
    public static final int attachmentHeight = R.dimen.attachmentHeight;
    public static final int attachmentImageInset = R.dimen.attachmentImageInset;
    public static final int attachmentWidth = R.dimen.attachmentWidth;
    public static final int iconPadding = R.dimen.iconPadding;
    public static final int icon_entry_size = R.dimen.icon_entry_size;
    public static final int scenesBarTextSize = R.dimen.scenesBarTextSize;
    public static final int scenesBarTextSizeSelected = R.dimen.scenesBarTextSizeSelected;
    public static final int widget_spacing = R.dimen.widget_spacing;
}
