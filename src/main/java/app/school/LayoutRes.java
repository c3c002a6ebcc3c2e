package app.school;

import se.torvatec.app.extern.R;

public final class LayoutRes {
    public static final int listItem = R.layout.school_list_item;
    public static final int menuDay = R.layout.school_menu_day;
    public static final int menuFragment = R.layout.school_menu_fragment;
    public static final int menuItem = R.layout.school_menu_item;
    public static final int pickSchool = R.layout.school_pick;
}
