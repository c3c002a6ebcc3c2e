/*
 * Hosts one widget page per configured tab, each in its own frame in a shared container, and shows
 * only the frame of the selected tab. onCreate reads the tabs and the scene and accessibility
 * flags from the plugin and restores saved view ids, the current index and the back stack.
 * onCreateView builds the frames, and onViewCreated wires the tab bar and attaches or reuses a
 * page fragment per frame id. One deque records both tab switches and navigation inside pages.
 * isImmersive unwinds it one entry per call, then lets the current page handle back, then the
 * superclass.
 */
package se.evrivik.lib.mfr.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;
import app.support.ViewIdGenerator;

import se.evrivik.lib.menu.BasePluginFragment;
import se.evrivik.lib.menu.LayoutIds;
import se.evrivik.lib.menu.ViewIds;

/**
 * a fragment that hosts multiple widgets switchable by a tab bar.
 */
public class WidgetTabFragment extends BasePluginFragment<WidgetTabPlugin> {
    private static final String STATE_VIEW_IDS = "se.evrivik.lib.mfr.WidegtTabFragment.WidgetViewIds";
    private static final String STATE_CURRENT_INDEX = "se.evrivik.lib.mfr.widget.WidgetTabFragment.CurrentIndex";
    private static final String STATE_BACK_STACK = "se.evrivik.lib.mfr.WidgetTabFragment.BackStack";
    /**
     * Maps "pluginId:viewType" to a generated view id, and is saved in the instance state so that
     * recreated frames get the same ids as the child fragments restored into them.
     */
    private final HashMap<String, Integer> viewIds = new HashMap<>();
    /**
     * Most recent entry at the head: push adds there and pop takes from there.
     */
    private final ArrayDeque<BackStackEntry> backStack = new ArrayDeque<>();
    private ArrayList<WidgetConfig> tabs;
    private WidgetTabBar tabBar;
    private View contentView;
    private TextView emptyView;
    private ViewGroup tabContainer;
    private boolean sceneMode;
    private boolean accessibilityMode;
    private int currentIndex;

    private void applyMargins(FrameLayout view, WidgetConfig config) {
        // Only left and right margins are set. This runs after addView, so the frame already holds
        // layout params generated by the container, and the cast expects them to be FrameLayout
        // params.
        int dp = config.getMarginPx(getResources());
        ViewGroup.MarginLayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        layoutParams.setMargins(dp, 0, dp, 0);
        view.setLayoutParams(layoutParams);
    }

    /**
     * Asks the page at index to handle back. Out-of-range indexes, a missing config or a missing
     * page fragment give false.
     */
    private boolean tabHandlesBack(int index) {
        boolean result = false;
        if (index < 0 || index >= tabs.size()) {
            return result;
        }
        WidgetConfig config = tabs.get(index);
        if (config != null) {
            int id = viewIdFor(config);
            WidgetFragment fragment = (WidgetTabPage) getChildFragmentManager()
                    .findFragmentById(id);
            if (fragment != null) {
                result = fragment.handleBack();
            }
        }
        return result;
    }

    /**
     * gets or creates an ID for the given widget config.
     *
     * @param config the config
     * @return the id to use
     */
    private int viewIdFor(WidgetConfig config) {
        String key = config.getPluginId() + ":" + config.getViewType();
        Integer id = viewIds.get(key);
        // The first lookup for a key generates an id, and later lookups for the same key return
        // it, so onCreateView, onViewCreated and selectTab agree on each frame's id.
        if (id == null) {
            id = ViewIdGenerator.generateId();
            viewIds.put(key, id);
        }
        return id;
    }

    /**
     * The content and empty views are shown exclusively: with no tabs only the empty view is
     * visible.
     */
    private void updateVisibility() {
        boolean contentVisible = !tabs.isEmpty();
        if (contentView != null) {
            contentView.setVisibility(contentVisible ? View.VISIBLE : View.GONE);
        }
        if (emptyView != null) {
            emptyView.setVisibility(contentVisible ? View.GONE : View.VISIBLE);
        }
    }

    private void setupTabBar(WidgetTabBar bar, Bundle savedInstanceState) {
        if (bar == null) {
            return;
        }
        // With zero or one tab there is nothing to switch, so the bar is hidden and gets no
        // listener.
        if (tabs.size() <= 1) {
            bar.setVisibility(View.GONE);
           return;
        }
        bar.setScenes(sceneMode);
        bar.setAccessibilityMode(accessibilityMode);
        for (int i = 0; i < tabs.size(); i++) {
            bar.setPluginId(i, tabs.get(i).getPluginId());
        }
        // Range and index are only set on first creation; after a restore they are left as the bar
        // already holds them, and onStart later syncs the index.
        if (savedInstanceState == null) {
            // set initial state
            bar.setMinIndex(0);
            bar.setMaxIndex(tabs.size() - 1);
            bar.setCurrentIndex(currentIndex);
        }

        bar.setOnSelectionChangeListener(new WidgetTabBar.OnSelectionChangeListener() {
            @Override
            public void onSelectionChanged(WidgetTabBar tabBar) {
                // The bar index is made relative to its minimum, for example current 3 with
                // minimum 0 selects tab 3.
                selectTab(tabBar.getCurrentIndex() - tabBar.getMinIndex(), true);
            }
        });
    }

    /**
     * Selecting the tab already shown records no history. Otherwise, for example going from tab 0
     * to tab 2, a changeTab entry holding 0 is pushed and hide() is called before frame 2 is made
     * visible.
     */
    private void selectTab(Integer index, boolean updateHistory) {
        int prevIndex = currentIndex;
        currentIndex = index;
        if (prevIndex == index) {
            updateHistory = false;
        }
        WidgetConfig config = tabs.get(index);
        if (config == null) {
            return;
        }
        int widgetContentViewId = viewIdFor(config);
        if (updateHistory) {
            // remember the previous tab so going back returns to it.
            backStack.push(new BackStackEntry(BackStackEntry.TYPE_CHANGE_TAB, prevIndex));
            hide();
        }
        // make current page visible and others not visible.
        for (int i = 0; i < tabContainer.getChildCount(); i++) {
            View child = tabContainer.getChildAt(i);
            child.setVisibility(child.getId() == widgetContentViewId ? View.VISIBLE : View.GONE);
        }
    }

    private void syncTabBar() {
        if (tabBar != null) {
            tabBar.setCurrentIndex(currentIndex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scene mode wins over accessibility mode when both are set.
        View view = inflater.inflate(sceneMode ? LayoutIds.fragment_widget_tabs_scenes
                : accessibilityMode? LayoutIds.fragment_widget_tabs_accessible
                : LayoutIds.fragment_widget_tabs, container, false);
        // loop over and add a frame for each widget to the container.
        tabContainer = view.findViewById(ViewIds.widget_frag_content);
        if (tabContainer != null) {
            for (int i = 0; i < tabs.size(); i++) {
                WidgetConfig config = tabs.get(i);
                int id = viewIdFor(config);
                FrameLayout frame = new FrameLayout(tabContainer.getContext());
                frame.setId(id);
                // Only the frame of the current, possibly restored, index starts visible.
                frame.setVisibility(i == currentIndex ? View.VISIBLE : View.GONE);
                tabContainer.addView(frame);
                applyMargins(frame, config);
            }
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pushes the current index to the bar on every start, covering restored state and tab
        // changes made while stopped.
        syncTabBar();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_VIEW_IDS, viewIds);
        outState.putInt(STATE_CURRENT_INDEX, currentIndex);
        // The back stack key is written only when there are entries. Iteration runs head to tail,
        // so the list is ordered most recent first, and an entry that fails to serialize is logged
        // and dropped.
        if (!backStack.isEmpty()) {
            ArrayList<String> entries = new ArrayList<>();

            for (BackStackEntry entry : backStack) {
                try {
                    entries.add(entry.toJson());
                } catch (JSONException e) {
                    Logger.warn("Failed storing backstack entry as JSON: " + entry, e);
                }
            }
            outState.putStringArrayList(STATE_BACK_STACK, entries);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        contentView = view.findViewById(ViewIds.tab_content);
        tabBar = view.findViewById(ViewIds.tab_bar);
        setupTabBar(tabBar, savedInstanceState);
        emptyView = view.findViewById(ViewIds.tab_empty);
        if (!tabs.isEmpty()) {
            FragmentManager manager = getChildFragmentManager();
            // Starts from every existing child fragment and strikes out each one reused for a tab.
            // Whatever is left, such as pages of tabs no longer configured, is removed in the same
            // transaction.
            ArrayList<Fragment> fragmentsForRemoval = new ArrayList<>(manager.getFragments());
            FragmentTransaction transaction = manager.beginTransaction();
            int i = 0;
            for (WidgetConfig config: tabs) {
                int id = viewIdFor(config);
                WidgetTabPage fragment = (WidgetTabPage) manager.findFragmentById(id);
                if (fragment == null) {
                    // don't have an existing fragment for this ID, create one and add to the transaction.
                    fragment = new WidgetTabPage();
                    // New pages get the config as arguments, which WidgetTabPage reads back in
                    // onCreateView.
                    fragment.setArguments(config.toBundle());
                    transaction.add(id, fragment);
                } else {
                    // existing fragment, keep it out of the list of fragments to remove.
                    fragmentsForRemoval.remove(fragment);
                }
                // Each page, new or reused, gets a listener bound to its tab position so its
                // navigation entries carry that index.
                fragment.setBackStackListener(new NavigationEntry(i++));
            }
            // remove all unused fragments.
            for (Fragment toRemove : fragmentsForRemoval) {
                transaction.remove(toRemove);
            }
            transaction.commit();
        }
        updateVisibility();
    }

    @Override
    public boolean isImmersive() {
        // Returns true whenever an entry is popped or a page handles back; only otherwise is the
        // superclass result returned.
        boolean result = true;
        if (!backStack.isEmpty()) {
            // undo the most recent back stack entry.
            BackStackEntry entry = backStack.pop();
            // Calls show() before undoing the entry, as the counterpart of the hide() done when
            // the entry was recorded.
            show();
            if (entry.isTabChange()) {
                // return to the previous tab
                selectTab(entry.tabIndex, false);
                syncTabBar();
            } else {
                // navigate back on the tab that recorded the entry
                tabHandlesBack(entry.tabIndex);
            }
        } else if (!tabHandlesBack(currentIndex)){
            // tab didn't handle the back press, let the default handling happen.
            result = super.isImmersive();
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WidgetTabPlugin plugin = getPlugin();
        // Without a plugin the fragment exits at once and leaves the tabs unset.
        if (plugin == null) {
            exitFragment();
            return;
        }
        sceneMode = plugin.getScenes();
        accessibilityMode = plugin.getAccessibilityMode();
        tabs = plugin.getWidgets();
        int index = 0;
        if (savedInstanceState != null) {
            Serializable ids = savedInstanceState.getSerializable(STATE_VIEW_IDS);
            if (ids instanceof HashMap) {
                // restore ids from previous.
                viewIds.putAll((HashMap<String,Integer>) ids);
            }
            // restore tab index state
            index = savedInstanceState.getInt(STATE_CURRENT_INDEX, 0);
            // restore back state
            ArrayList<String> entries = savedInstanceState.getStringArrayList(STATE_BACK_STACK);
            if (entries != null) {
                for (String entry : entries) {
                    try {
                        // Entries are appended to the tail in saved order, which keeps the most
                        // recent one at the head as before saving. Unparsable entries are skipped.
                        backStack.add(BackStackEntry.fromJson(entry));
                    } catch (JSONException e) {
                        Logger.warn("Failed restoring backstack entry from JSON: " + entry, e);
                    }
                }
            }
        }
        // The restored index may exceed a tab list that has since shrunk, so it is clamped.
        currentIndex = clampIndex(index);
    }

    private int clampIndex(int index) {
        // ensure that index lies within 0..tabs.size()-1
        return Math.max(0, Math.min(index, tabs.size() - 1));
    }

    /**
     * a single page in the widget tab fragment, showing one widget.
     */
    public static class WidgetTabPage extends WidgetFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The config comes from the bundle that onViewCreated built with config.toBundle().
            widgetConfig = WidgetConfig.fromBundle(getArguments());
            return inflater.inflate(LayoutIds.fragment_widget_tab_page, container, false);
        }
    }

    /**
     * an entry in the backstack.
     */
    private static class BackStackEntry extends WidgetFragment.StackEntry {
        /**
         * Entries of any other type, such as "navigation" from NavigationEntry, are treated as
         * navigation inside a page.
         */
        private final static String TYPE_CHANGE_TAB = "changeTab"; // change of tab.
        private final int tabIndex;

        BackStackEntry(String type, int tabIndex) {
            super(type);
            this.tabIndex = tabIndex;
        }

        /**
         * Reads only the type and tabIndex keys written by toJson; a missing key throws
         * JSONException, which the callers log.
         */
        public static BackStackEntry fromJson(String json) throws JSONException {
            JSONObject entry = new JSONObject(json);
            return new BackStackEntry(entry.getString("type"), entry.getInt("tabIndex"));
        }

        public String toJson() throws JSONException {
            JSONObject entry = new JSONObject();
            entry.put("type", type);
            entry.put("tabIndex", tabIndex);
            return entry.toString();
        }

        @Override
        public boolean equals(Object o) {
            // Value equality on type and index lets NavigationEntry.show remove a matching entry
            // built fresh instead of holding a reference to the pushed one.
            return o instanceof BackStackEntry
                    && Objects.equals(((BackStackEntry) o).type, type)
                    && ((BackStackEntry) o).tabIndex == tabIndex;
        }

        @Override
        public String toString() {
            return new StringBuilder(super.toString()).append('[')
                    .append("type=").append(type)
                    .append(',').append("tabIndex=").append(tabIndex).append(']').toString();
        }

        public boolean isTabChange() {
            return TYPE_CHANGE_TAB.equals(type);
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields that equals compares, keeping both consistent.
            return Arrays.hashCode(new Object[]{type, tabIndex});
        }
    }

    /**
     * records back stack changes of the widget on the tab at the given index.
     */
    private class NavigationEntry extends WidgetFragment.BackStackListener {
        private final int index;

        NavigationEntry(int index) {
            this.index = index;
        }

        @Override
        public void show() {
            // Removes the most recent navigation entry for this tab, since pushes go to the head
            // and the search starts there. Nothing is removed if isImmersive already popped it.
            backStack.removeFirstOccurrence(new BackStackEntry("navigation", index));
            WidgetTabFragment.this.show();
        }

        @Override
        public void hide() {
            // Records page navigation so the next isImmersive call routes back to this tab's page.
            backStack.push(new BackStackEntry("navigation", index));
            WidgetTabFragment.this.hide();
        }
    }
}
