package se.evrivik.lib.menu;

import se.torvatec.app.extern.R;

public final class ViewIds {
    public static final int Carousel = R.id.Carousel;
    public static final int EmptyView = R.id.EmptyView;
    public static final int NavNext = R.id.NavNext;
    public static final int NavPrevious = R.id.NavPrevious;
    public static final int Navigator = R.id.Navigator;
    public static final int Page = R.id.widget_main_container;
    public static final int TransitionImage = R.id.TransitionImage;
    public static final int authInstructions = R.id.authInstructions;
    public static final int content = R.id.content;
    public static final int date = R.id.date;
    public static final int empty_text = R.id.empty_text;
    public static final int expandBottom = R.id.expandBottom;
    public static final int expandLeft = R.id.expandLeft;
    public static final int expandRight = R.id.expandRight;
    public static final int expandTop = R.id.expandTop;
    public static final int feed_list = R.id.feed_list;
    public static final int feed_switcher = R.id.feed_switcher;
    public static final int feed_title = R.id.feed_title;
    public static final int home = R.id.home;
    public static final int icon = R.id.icon;
    public static final int item_title = R.id.item_title;
    public static final int label = R.id.label;
    public static final int loadingView = R.id.loadingView;
    public static final int messageView = R.id.messageView;
    public static final int news_list = R.id.news_list;
    public static final int passwordInput = R.id.passwordInput;
    public static final int promptInput = R.id.promptInput;
    public static final int switch_feed_button = R.id.switch_feed_button;
    public static final int tab_bar = R.id.tab_bar;
    public static final int tab_content = R.id.tab_content;
    public static final int tab_empty = R.id.tab_empty;
    public static final int tab_item_icon = R.id.tab_item_icon;
    public static final int tab_item_label = R.id.tab_item_label;
    public static final int title = R.id.title;
    public static final int usernameInput = R.id.usernameInput;
    public static final int view_title = R.id.view_title;
    public static final int webView = R.id.webView;
    public static final int web_view_container = R.id.web_view_container;
    public static final int widgetHeader = R.id.widgetHeader;
    public static final int widget_container = R.id.widget_container;
    public static final int widget_frag_content = R.id.widget_frag_content;
    public static final int widget_mask = R.id.widget_mask;
}
