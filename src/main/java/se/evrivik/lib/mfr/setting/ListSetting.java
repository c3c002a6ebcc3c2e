/*
 * This is the base for settings whose choices are a list of labelled, keyed items, each drawn as a
 * checkable row. The view model holds the item list in LiveData and stores it in a Bundle as a
 * Serializable. On inflate the abstract view builds one CheckedTextView per item, tags each with
 * its item key, and asks the subclass through isChecked which rows to check. Subclasses supply the
 * checked state and the click handling.
 */
package se.evrivik.lib.mfr.setting;

import android.app.Application;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.lifecycle.MutableLiveData;

import java.io.Serializable;
import java.util.ArrayList;

import se.evrivik.lib.menu.LayoutIds;
import se.evrivik.lib.menu.ViewIds;

public abstract class ListSetting extends Setting {
    protected ListSetting(String key) {
        super(key);
    }

    /**
     * Item is Serializable so the whole item list can go into a Bundle with putSerializable.
     */
    protected static class Item implements Serializable {
        public String label;
        public String key;
        public int iconResId;
    }

    protected abstract static class ListSettingView<T extends ListViewModel> extends SettingView implements View.OnClickListener {

        protected final T viewModel;
        protected ArrayList<CheckedTextView> checkedViews;

        protected ListSettingView(T viewModel) {
            this.viewModel = viewModel;
        }

        /**
         * Returning -1 keeps the layout's own check mark, and subclasses return a drawable id to
         * replace it.
         */
        protected int getCheckIconResId() {
            return -1;
        }

        @Override
        public void inflate(LayoutInflater inflater, ViewGroup container) {

            checkedViews = new ArrayList<>();
            for (Item item : viewModel.getItems()) {
                // Once the container has any child, each further row is preceded by a SETTING_ITEM
                // view from SettingGroup.addItemView.
                if (container.getChildCount() > 0)
                    SettingGroup.addItemView(inflater, container);
                View v = SettingView.inflateItem(inflater, LayoutIds.SETTING_LIST_ITEM,container);
                final CheckedTextView checked = v.findViewById(ViewIds.CHECKED_TEXT);
                int iconId = getCheckIconResId();
                if (iconId != -1)
                    checked.setCheckMarkDrawable(iconId);
                checked.setOnClickListener(this);
                checked.setText(item.label);
                // The tag holds the item key, which refreshChecks and subclass click handlers read
                // back to identify the row.
                checked.setTag(item.key);
                if (item.iconResId > 0)
                    SettingView.setIconResource(checked, item.iconResId);
                checkedViews.add(checked);
            }
            refreshChecks();
        }

        /**
         * Rows are built only in inflate, so items added after that get no row unless a subclass
         * builds one in onItemsChanged.
         */
        public void addItemWithIcon(String key, String label, int iconResId) {
            viewModel.addItemWithIcon(key, label, iconResId);
            onItemsChanged();
        }

        public void clear() {
            viewModel.clear();
            onItemsChanged();
        }

        public String getLabel(String key) {
            for (Item item : viewModel.getItems()) {
                // This is a linear search by key that returns null when no item matches, and key
                // must not be null since equals is called on it.
                if (key.equals(item.key))
                    return item.label;
            }
            return null;
        }

        protected void onItemsChanged(){}

        protected void refreshChecks() {
            if (checkedViews == null)
                return;
            for (CheckedTextView checkedView : checkedViews)
                checkedView.setChecked(isChecked(checkedView.getTag().toString()));
        }

        public void addItem(String key, String label) {
            this.addItemWithIcon(key, label, -1);
        }

        protected abstract boolean isChecked(String key);
    }

    public  static class ListViewModel extends SettingViewModel {

        protected final MutableLiveData<ArrayList<Item>> items = new MutableLiveData<>();

        public ListViewModel(Application application) {
            super(application);
            items.setValue(new ArrayList<>());
        }

        public void addItemWithIcon(String key, String label, int iconResId) {
            Item item = new Item();
            item.label = label;
            item.key = key;
            item.iconResId = iconResId;
            appendItem(item);
        }

        public void appendItem(Item item) {
            // The list is changed in place and then set again so observers are notified, and they
            // receive the same list instance.
            ArrayList<Item> items = getItems();
            items.add(item);
            setItems(items);
        }

        public void clear() {
            ArrayList<Item> items = getItems();
            items.clear();
            setItems(items);
        }

        @SuppressWarnings("unchecked")
        public void restore(Bundle state, String key) {
            // Items are stored under the key plus the _VALID_VALUES suffix, which leaves the bare
            // key free for subclasses such as StringSetViewModel to store their value.
            if (state.containsKey(key + "_VALID_VALUES")) {
                setItems((ArrayList<Item>)
                        (state.getSerializable(key + "_VALID_VALUES")));
            }
        }

        @SuppressWarnings("unused")
        public void addItem(String key, String label) {
            this.addItemWithIcon(key, label, -1);
        }

        public ArrayList<Item> getItems() {
            return items.getValue();
        }

        public void save(Bundle outState, String key) {
            outState.putSerializable(key + "_VALID_VALUES", getItems());
        }

        public void setItems(ArrayList<Item> items) {
            setValueSafely(this.items, items);
        }
    }
}
