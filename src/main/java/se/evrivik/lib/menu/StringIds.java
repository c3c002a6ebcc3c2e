package se.evrivik.lib.menu;

import se.torvatec.app.extern.R;

public final class StringIds {
    public static final int appName = R.string.appName;
    public static final int cancelButton = R.string.cancelButton;
    public static final int downloadDialogMessage = R.string.downloadDialogMessage;
    public static final int downloadDialogTitle = R.string.downloadDialogTitle;
    public static final int fileChooserNoCallbackMessage = R.string.fileChooserNoCallbackMessage;
    public static final int fileChooserNotFound = R.string.fileChooserNotFound;
    public static final int fileChooserRestoredMessage = R.string.fileChooserRestoredMessage;
    public static final int fileProviderAuthoritySuffix = R.string.fileProviderAuthoritySuffix;
    public static final int geolocationAllow = R.string.geolocationAllow;
    public static final int geolocationDeny = R.string.geolocationDeny;
    public static final int geolocationMessage = R.string.geolocationMessage;
    public static final int geolocationTitle = R.string.geolocationTitle;
    public static final int httpAuthMessage = R.string.httpAuthMessage;
    public static final int httpAuthProceed = R.string.httpAuthProceed;
    public static final int httpAuthTitle = R.string.httpAuthTitle;
    public static final int jsDialogTitle = R.string.jsDialogTitle;
    public static final int negativeButton = R.string.negativeButton;
    public static final int news_empty = R.string.news_empty;
    public static final int news_loading = R.string.news_loading;
    public static final int news_pick_feed = R.string.news_pick_feed;
    public static final int noDownloadViewer = R.string.noDownloadViewer;
    public static final int pageLoadError = R.string.pageLoadError;
    public static final int positiveButton = R.string.positiveButton;
    public static final int rationaleDialogButton = R.string.rationaleDialogButton;
    public static final int rationaleDialogMessage = R.string.rationaleDialogMessage;
    public static final int rationaleDialogTitle = R.string.rationaleDialogTitle;
    public static final int sdkName = R.string.sdkName;
    public static final int settingsDialogButton = R.string.settingsDialogButton;
    public static final int settingsDialogMessage = R.string.settingsDialogMessage;
    public static final int settingsDialogTitle = R.string.settingsDialogTitle;
    public static final int storagePermissionDenied = R.string.storagePermissionDenied;
    public static final int widgetViewTag = R.string.widgetViewTag;
}
