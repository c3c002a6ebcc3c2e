package app.school;

import se.torvatec.app.extern.R;

public final class StringRes {
    public static final int cancel = R.string.school_cancel;
    public static final int careNearby = R.string.care_nearby;
    public static final int careNoHome = R.string.care_no_home;
    public static final int careSelectTitle = R.string.care_select_title;
    public static final int care_title = R.string.care_title;
    public static final int dateFormat = R.string.school_date_format;
    public static final int enableLocation = R.string.school_enable_location;
    public static final int findingLocation = R.string.school_finding_location;
    public static final int itemFormat = R.string.school_item_format;
    public static final int loadError = R.string.school_load_error;
    public static final int loading = R.string.school_loading;
    public static final int loadingMenu = R.string.school_loading_menu;
    public static final int locationDenied = R.string.school_location_denied;
    public static final int locationUnavailable = R.string.school_location_unavailable;
    public static final int nearbySchools = R.string.school_nearby;
    public static final int noMenu = R.string.school_no_menu;
    public static final int noSchool = R.string.school_no_school;
    public static final int openSettings = R.string.school_open_settings;
    public static final int permissionMessage = R.string.school_permission_message;
    public static final int permissionTitle = R.string.school_permission_title;
    public static final int school_title = R.string.school_title;
    public static final int selectProvince = R.string.school_select_province;
    public static final int selectSchoolTitle = R.string.school_select_title;
    public static final int waitingForLocation = R.string.school_waiting_for_location;
    public static final int weekFormat = R.string.school_week_format;
}
