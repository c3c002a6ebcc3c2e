package se.evrivik.lib.menu;

import se.torvatec.app.extern.R;

/** Resource ids of the app (the app's R), under the names the code uses. */
public final class DimenIds {
    public static final int DEFAULT_ICON_SIZE = R.dimen.default_icon_size;
    public static final int F = R.dimen.iconSize;
    public static final int G = R.dimen.iconMargin;
    public static final int GRID_CELL_WIDTH = R.dimen.grid_cell_width;
    public static final int GRID_ICON_PADDING = R.dimen.grid_icon_padding;
    public static final int GRID_ICON_WIDTH = R.dimen.grid_icon_width;
    public static final int GRID_ITEM_MARGIN_BOTTOM = R.dimen.grid_item_margin_bottom;
    public static final int GRID_ITEM_MARGIN_TOP = R.dimen.grid_item_margin_top;
    public static final int GRID_ITEM_PADDING_BOTTOM = R.dimen.grid_item_padding_bottom;
    public static final int GRID_ITEM_PADDING_TOP = R.dimen.grid_item_padding_top;
    public static final int GRID_ITEM_SPACING = R.dimen.grid_item_spacing;
    public static final int GRID_LABEL_PADDING = R.dimen.grid_label_padding;
    public static final int GRID_MARK_PADDING = R.dimen.grid_mark_padding;
    public static final int GRID_MARK_WIDTH = R.dimen.grid_mark_width;
    public static final int H = R.dimen.checkboxMargin;
    public static final int I = R.dimen.rowWidth;
    public static final int ICON_HEIGHT = R.dimen.setting_icon_height;
    public static final int ICON_PADDING = R.dimen.setting_icon_padding;
    public static final int ICON_SIZE = R.dimen.list_icon_size;
    public static final int ICON_WIDTH = R.dimen.setting_icon_width;
    public static final int MARGIN_LEFT = R.dimen.list_margin_left;
    public static final int MARGIN_RIGHT = R.dimen.list_margin_right;
    public static final int PAD_BOTTOM = R.dimen.list_pad_bottom;
    public static final int PAD_END = R.dimen.list_pad_end;
    public static final int PAD_START = R.dimen.list_pad_start;
    public static final int PAD_TOP = R.dimen.list_pad_top;
    public static final int checkboxMargin = R.dimen.checkboxMargin;
    public static final int iconMargin = R.dimen.iconMargin;
    public static final int iconSize = R.dimen.iconSize;
    public static final int iconSpacing = R.dimen.iconSpacing;
    public static final int icon_size = R.dimen.icon_size;
    public static final int menuHorizontalPadding = R.dimen.menuHorizontalPadding;
    public static final int menuIconMarginEnd = R.dimen.menuIconMarginEnd;
    public static final int menuIconMarginStart = R.dimen.menuIconMarginStart;
    public static final int menuIconSize = R.dimen.menuIconSize;
    public static final int menuItemLinePadding = R.dimen.menuItemLinePadding;
    public static final int menuTextMarginEnd = R.dimen.menuTextMarginEnd;
    public static final int menuWidth = R.dimen.menuWidth;
    public static final int q = R.dimen.iconSpacing;
    public static final int r = R.dimen.rowPaddingStart;
    public static final int rowPaddingEnd = R.dimen.rowPaddingEnd;
    public static final int rowPaddingStart = R.dimen.rowPaddingStart;
    public static final int rowWidth = R.dimen.rowWidth;
    public static final int s = R.dimen.rowPaddingEnd;
    public static final int sideMenuWidth = R.dimen.sideMenuWidth;
    public static final int t = R.dimen.textPadding;
    public static final int textPadding = R.dimen.textPadding;
    public static final int titleMinTextSize = R.dimen.titleMinTextSize;
    public static final int titleTextSize = R.dimen.titleTextSize;
}
