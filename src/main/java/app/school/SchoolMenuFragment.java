/*
 * Shows a school's food menu one week at a time. onCreate reads the school key, base URL and
 * school list from the plugin, restores the last URL and week index, and creates the DataLoader.
 * onResume builds the menu URL, shows the loader's cached menu when the URL is unchanged or clears
 * the screen otherwise, then starts a load whose callback stores the first SchoolMenu and redraws.
 * updateView switches between the day list and a message, and the previous and next buttons move
 * weekIndex through menu.getWeeks(). The nested adapter lists a week's non-empty days in week-day
 * order and marks today's day.
 */
package app.school;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import app.data.BitmapLoader;
import app.data.CachePolicy;
import app.data.DataLoader;
import app.data.LoadCallback;
import app.log.Logger;
import app.support.RequestCodeRegistry;

import se.evrivik.lib.egerup.food.EgerupSchoolPlugin;
import se.evrivik.lib.menu.BasePluginFragment;

/**
 * Fragment that displays a school's food menu, one week at a time.
 */
public class SchoolMenuFragment extends BasePluginFragment<EgerupSchoolPlugin> {
    /**
     * The code comes from the registry for a fixed key, and onActivityResult compares against this
     * same value.
     */
    private static final int SELECT_SCHOOL_REQUEST = RequestCodeRegistry.codeFor(
            "se.evrivik.lib.egerup.food.MenuFragment.SelectSchool"
    );

    /**
     * Prefix for menu URLs; buildMenuUrl appends a school id and a slash.
     */
    private String baseUrl;
    private TextView messageView;
    private View contentView, nextButton, previousButton;
    /**
     * Menu on screen, or null while none is loaded; updateView and updateButtons branch on it.
     */
    private SchoolMenu menu;
    private ListView listView;
    private MenuDayAdapter dayAdapter;
    /**
     * Set when a load returns no menus, so updateView shows the no-menu text in place of
     * getMessage.
     */
    private boolean menuEmpty;
    private boolean schoolMissing;
    /**
     * Index into menu.getWeeks() of the week on screen; clearMenu resets it to 0.
     */
    private int weekIndex;
    /**
     * URL of the last started load; onResume compares it with the new URL to decide whether the
     * cached menu can be shown at once.
     */
    private String loadedUrl;
    private DataLoader<SchoolMenu> dataLoader;
    private List<String> schoolNames;
    private String schoolKey;

    /**
     * Shows what the loader already holds without waiting for a load; if it holds nothing, the
     * screen is left as it is.
     */
    private void loadCachedMenu() {
        final List<SchoolMenu> menuList = dataLoader.getItems();
        if (menuList != null && !menuList.isEmpty()) {
            menu = menuList.get(0);
            updateView();
        }
    }

    private void updateView() {
        // Before onCreateView has inflated the layout there are no views to update.
        if (contentView == null) {
            return;
        }

        if (menu != null) {
            bindDay();

            // Scrolls back to the top so each newly shown week starts at its first day.
            listView.setSelectionFromTop(/*index: */ 0, /*top: */ 0);

            updateButtons();

            contentView.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.INVISIBLE);
        } else {
            updateButtons();

            contentView.setVisibility(View.INVISIBLE);
            messageView.setVisibility(View.VISIBLE);

            // An empty load result takes priority, because getMessage only knows about the missing
            // school.
            if (menuEmpty) {
                messageView.setText(StringRes.noMenu);
            } else {
                messageView.setText(getMessage(schoolMissing));
            }
        }
    }

    private void loadMenu(String url) {
        // Reset so that an earlier empty result does not replace the loading text once the new
        // result arrives.
        menuEmpty = false;
        if (messageView != null) {
            messageView.setText(StringRes.loadingMenu);
        }

        loadedUrl = url;

        // A running request, for example for the previously chosen school, is cancelled before the
        // new one starts.
        if (dataLoader.isLoading()) {
            dataLoader.cancel();
        }

        // With school id "abc" this requests baseUrl + "abc/?fmt=json&v=2".
        dataLoader.load(
                Uri.parse(url + "?fmt=json&v=2"),
                CachePolicy.CacheOrServer
        );

        dataLoader.addListener(new LoadCallback<SchoolMenu>() {
            @Override
            public void onLoaded(List<SchoolMenu> data) {
                // Results can arrive after the fragment has left the screen, so they are dropped
                // then.
                if (!isFragmentReady()) {
                    return;
                }

                if (data != null && !data.isEmpty()) {
                    menu = data.get(0);
                } else {
                    // Clearing loadedUrl as well means the next onResume does not treat this URL
                    // as having a cached menu.
                    clearMenu();
                    menuEmpty = true;
                }

                updateView();
            }
        });
    }

    private void clearMenu() {
        loadedUrl = null;
        menu = null;
        weekIndex = 0;
    }

    private void updateButtons() {
        // With three weeks, index 0 enables only next, index 2 only previous and index 1 both.
        previousButton.setEnabled((menu != null) && (weekIndex > 0));
        nextButton.setEnabled(
                (menu != null) && (weekIndex < (menu.getWeeks().size() - 1))
        );
    }

    private void changeWeek(int diff) {
        // No bounds check here; the buttons' enabled state from updateButtons keeps the index
        // inside the list.
        weekIndex += diff;
        updateView();
    }

    private void bindDay() {
        // weekIndex has to be a valid index into the menu's weeks, or get throws.
        dayAdapter.setWeek(menu.getWeeks().get(weekIndex));

        final School s = menu.getSchool();
        if (s != null) {
            // The school is drawn at once and again when its bitmap has loaded; the callback
            // removes itself first so it runs only once, and the redraw passes null as its
            // callback.
            s.loadInto(contentView, getActivityContext(), new BitmapLoader.BitmapCallback() {
                @Override
                public void onLoaded(BitmapLoader bitmapLoader) {
                    bitmapLoader.removeListener(this);
                    if (!isFragmentReady()) {
                        return;
                    }

                    s.loadInto(contentView, getActivityContext(), null);
                }
            });
        }
    }

    private String buildMenuUrl() {
        String schoolId = School.findByKey(getActivityContext(), schoolKey);
        // Falls back to the only configured school when the key does not resolve; a list of just
        // "X" gives baseUrl + "X/".
        if (schoolId == null && schoolNames != null && schoolNames.size() ==1) {
            schoolId = schoolNames.get(0);
        }

        if (schoolId != null) {
            return baseUrl + schoolId + '/';
        } else {
            return null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(LayoutRes.menuFragment, container, false);

        contentView = v.findViewById(IdRes.content);
        listView = (ListView) v.findViewById(IdRes.dayList);
        dayAdapter = new MenuDayAdapter(getContextCompat(), LayoutRes.menuDay);
        listView.setAdapter(dayAdapter);

        previousButton = v.findViewById(IdRes.previousWeek);
        nextButton = v.findViewById(IdRes.nextWeek);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeWeek(-1);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeWeek(1);
            }
        });

        final View schoolButton = v.findViewById(IdRes.selectSchool);
        schoolButton.setContentDescription(getHeaderTitle());
        // With exactly one school there is nothing to choose, so the picker is disabled; a null
        // list leaves it enabled.
        schoolButton.setEnabled(schoolNames == null || schoolNames.size() != 1);
        schoolButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Bundle args = new Bundle();
                args.putInt("view_type", 2);
                args.putString("se.evrivik.lib.mfr.HeaderFragment.Title", getHeaderTitle());

                startPluginForResult(SELECT_SCHOOL_REQUEST, args);
            }
        });

        messageView = (TextView) v.findViewById(IdRes.message);
        // menu may already be set by an earlier load, because it outlives the view.
        updateView();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilt on each resume, because the school choice made on the picker screen is read
        // here.
        final String url = buildMenuUrl();
        if (url != null) {
            schoolMissing = false;
            // Same URL as before: the loader's copy is shown at once, and the load below still
            // runs.
            if (url.equals(loadedUrl)) {
                loadCachedMenu();
            } else {
                // A different school: the old menu is dropped so it is not shown under the new
                // school while loading.
                clearMenu();
                updateView();
            }

            loadMenu(url);
        } else {
            // schoolMissing is set here and cleared once a school is chosen.
            schoolMissing = true;
            clearMenu();
            updateView();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the URL and the week index are saved; the menu itself comes back through the loader
        // on the next onResume.
        outState.putString("se.evrivik.lib.egerup.food.LoadedMenuUrl", loadedUrl);
        outState.putInt("se.evrivik.lib.egerup.food.WeekIndex", weekIndex);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Picker results are not passed to super; the next onResume rebuilds the URL from the new
        // choice.
        if (requestCode != SELECT_SCHOOL_REQUEST) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final EgerupSchoolPlugin plugin = getPlugin();
        if (plugin == null) {
            // Without a plugin there is no URL or school list, so the fragment exits before
            // reading any state.
            exitFragment();
            return;
        }

        // The plugin's title is the key that buildMenuUrl looks up through School.findByKey.
        schoolKey = plugin.getTitle(getActivityContext());
        baseUrl = plugin.getUrl();
        schoolNames = plugin.getSchools();

        if (savedInstanceState != null) {
            loadedUrl = savedInstanceState.getString(
                    "se.evrivik.lib.egerup.food.LoadedMenuUrl"
            );
            weekIndex = savedInstanceState.getInt(
                    "se.evrivik.lib.egerup.food.WeekIndex",
                    0
            );
        }

        // Created after state is restored; loadMenu and loadCachedMenu both use it.
        dataLoader = createLoader();
    }

    protected String getHeaderTitle() {
        return getStringRes(StringRes.selectSchoolTitle);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Protected so a subclass can supply a different loader.
     */
    protected DataLoader<SchoolMenu> createLoader() {
        return DataLoader.getLoader(
                getActivityContext(),
                SchoolMenu.class,
                SchoolMenu.getParser(),
                EgerupSchoolPlugin.getConnectionConfig()
        );
    }

    /**
     * Returns the no-school text when no school is chosen and the loading text otherwise.
     */
    protected String getMessage(boolean schoolMissing) {
        return getStringRes(
                schoolMissing
                        ? StringRes.noSchool
                        : StringRes.loadingMenu
        );
    }

    private static class MenuDayAdapter extends ArrayAdapter<MenuDay> {
        private static final Comparator<MenuDay> DATE_ORDER =
                new Comparator<MenuDay>() {
                    @Override
                    public int compare(MenuDay lhs, MenuDay rhs) {
                        // Subtraction orders days by week-day number: 1 comes before 3 because 1 -
                        // 3 is negative, and a missing day (-1) sorts first.
                        return lhs.getWeekDay() - rhs.getWeekDay();
                    }
                };

        private final LayoutInflater inflater;
        private final String[] weekDayNames;
        private final String itemFormat;
        private final String dateFormatPattern;
        private final String weekFormat;
        private MenuWeek week;

        public MenuDayAdapter(Context context, int layoutRes) {
            // The base adapter fills IdRes.date with each item's toString, which getView then
            // overwrites with the formatted date.
            super(context, layoutRes, IdRes.date);

            this.inflater = LayoutInflater.from(context);
            final Resources r = context.getResources();
            weekDayNames = r.getStringArray(ArrayRes.weekDays);
            dateFormatPattern = r.getString(StringRes.dateFormat);
            weekFormat = r.getString(StringRes.weekFormat);
            itemFormat = r.getString(StringRes.itemFormat);
        }

        private CharSequence formatDate(Date date) {
            return (date != null)
                    ? DateFormat.format(dateFormatPattern, date)
                    : "";
        }

        private String weekDayName(int dayIndex) {
            // Indices outside the array, such as -1, are logged and give null, which leaves the
            // TextView empty.
            if (weekDayNames != null
                    && weekDayNames.length > dayIndex
                    && dayIndex >= 0) {
                return weekDayNames[dayIndex];
            }

            Logger.error("Unknown week day: " + dayIndex);
            return null;
        }

        /**
         * The year and the day of the year are compared, in the Stockholm zone.
         */
        private boolean isToday(Date date) {
            if (date == null) {
                return false;
            }

            // Both calendars use the Stockholm zone, so a date parsed as Stockholm midnight counts
            // as today there whatever the device zone is.
            final Calendar today = Calendar.getInstance(MenuDay.STOCKHOLM_ZONE);
            final Calendar c = Calendar.getInstance(MenuDay.STOCKHOLM_ZONE);
            c.setTime(date);

            final int[] checkFields = {Calendar.YEAR, Calendar.DAY_OF_YEAR};
            boolean same = true;
            for (int field : checkFields) {
                // Both fields must match: the same day of the year in another year gives false
                // through the year field.
                same &= (today.get(field) == c.get(field));
            }

            return same;
        }

        public void setWeek(MenuWeek week) {
            // The old days are removed first, so switching weeks never mixes days from two weeks.
            clear();

            this.week = week;
            for (MenuDay day : week.getDays()) {
                if (!day.isEmpty()) {
                    add(day);
                }
            }

            // Sorting after all the adds puts the lowest week day at position 0, the row that
            // carries the week label.
            sort(DATE_ORDER);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView may hand back a recycled row that still holds the item views of an
            // earlier day.
            final View v = super.getView(position, convertView, parent);
            final MenuDay day = getItem(position);
            final boolean firstOnWeek = (position == 0);

            final ImageView todayMarker = (ImageView) v.findViewById(IdRes.todayMarker);
            if (isToday(day.getDate())) {
                todayMarker.setVisibility(View.VISIBLE);
            } else {
                todayMarker.setVisibility(View.GONE);
            }

            final TextView dateView = (TextView) v.findViewById(IdRes.date);
            dateView.setText(formatDate(day.getDate()));

            final TextView weekDayView = (TextView) v.findViewById(IdRes.weekDay);
            weekDayView.setText(weekDayName(day.getWeekDay()));

            final TextView weekView = (TextView) v.findViewById(IdRes.week);
            if (firstOnWeek) {
                weekView.setText(formatWeek(week.getWeek()));
            } else {
                weekView.setText(null);
            }

            final ViewGroup itemsView = (ViewGroup) v.findViewById(IdRes.items);
            final List<String> items = new ArrayList<>();
            if (day.getItems() != null) {
                for (String item : day.getItems()) {
                    items.add(formatItem(item));
                }
            }

            if (items.isEmpty()) {
                // setWeek keeps only non-empty days, so when there are no items the reason is
                // non-empty here.
                items.add(day.getReason());
            }

            final int count = Math.max(0, items.size());
            for (int index = 0; index < count; ++index) {
                // Item views are found by their index tag, so a recycled row reuses them, and
                // missing ones are inflated, tagged and added.
                TextView itemView = (TextView) itemsView.findViewWithTag(index);
                if (itemView == null) {
                    itemView = (TextView) inflater.inflate(
                            LayoutRes.menuItem,
                            itemsView,
                            false
                    );
                    itemView.setTag(index);
                    itemsView.addView(itemView);
                }

                itemView.setVisibility(View.VISIBLE);

                if (index < items.size()) {
                    itemView.setText(items.get(index));
                } else {
                    itemView.setText(null);
                }
            }

            // Views left over from a longer day are hidden, not removed: a recycled row with four
            // item views showing two items hides tags 2 and 3.
            for (int index = count; index < itemsView.getChildCount(); ++index) {
                itemsView.findViewWithTag(index).setVisibility(View.GONE);
            }

            return v;
        }

        private String formatItem(String item) {
            // itemFormat takes the item text as its single argument.
            return String.format(itemFormat, item);
        }

        private String formatWeek(int week) {
            // weekFormat takes the week number as its single argument.
            return String.format(weekFormat, week);
        }
    }

}
