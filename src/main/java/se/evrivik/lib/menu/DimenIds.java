package se.evrivik.lib.menu;

import se.torvatec.app.extern.R;

public final class DimenIds {
    public static final int MAP_PADDING = R.dimen.map_padding;
    public static final int V = R.dimen.carouselNavigatorDividerHeight;
    public static final int W = R.dimen.carouselNavigatorButtonWidth;
    public static final int WidgetMargin = R.dimen.WidgetMargin;
    public static final int accessibilityTabTextSize = R.dimen.accessibilityTabTextSize;
    public static final int accessibilityTabTextSizeSelected = R.dimen.accessibilityTabTextSizeSelected;
    public static final int scenesBarTextSize = R.dimen.scenesBarTextSize;
    public static final int scenesBarTextSizeSelected = R.dimen.scenesBarTextSizeSelected;
    public static final int widget_spacing = R.dimen.widget_spacing;
}
