/*
 * A boolean setting is stored in PrefixedPreferences under its key and shown as one checkable row.
 * A view model keeps the on-screen checked state across Bundle save and restore. The Setting
 * object and the view model each hold their own boolean, and values move between them only through
 * their getters and setters. The view reads the view model on inflate and on refresh, writes to it
 * on click, and then reports the change through notifyChanged.
 */
package se.evrivik.lib.mfr.setting;

import android.app.Application;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.lifecycle.MutableLiveData;

import se.evrivik.lib.menu.LayoutIds;
import se.evrivik.lib.menu.PrefixedPreferences;
import se.evrivik.lib.menu.ViewIds;

public class BooleanSetting extends Setting {
    /**
     * load falls back to this when the preferences hold no entry for the key, and it is also the
     * starting value.
     */
    private final boolean defaultValue;
    private boolean value;

    public BooleanSetting(String key, boolean defaultValue) {
        super(key);
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    public static class BooleanViewModel extends SettingViewModel {
        private String title;
        private int iconResId;
        protected final MutableLiveData<Boolean> value = new MutableLiveData<>();

        @SuppressWarnings("unused")
        public BooleanViewModel(Application application) {
            // No title resource is given here; the title stays unset until setTitle or setTitleResId.
            super(application);
            setIconResId(-1);
        }

        public BooleanViewModel(Application application, int titleResId) {
            this(application, titleResId, -1);
        }

        public BooleanViewModel(Application application, int titleResId, int iconResId) {
            super(application);
            setTitleResId(titleResId);
            setIconResId(iconResId);
        }


        public int getIconResId() {
            return iconResId;
        }

        public String getTitle() {
            return title;
        }

        public boolean getValue() {
            // Comparing against Boolean.TRUE makes an unset (null) LiveData read as false instead
            // of failing to unbox.
            return Boolean.TRUE.equals(value.getValue());
        }

        public void restore(Bundle state, String key) {
            // When the Bundle has no entry for this key, the current value is left untouched.
            if (state.containsKey(key))
                setValue(state.getBoolean(key));
        }

        public void save(Bundle outState, String key) {
            outState.putBoolean(key, getValue());
        }

        public void setIconResId(int iconResId) {
            this.iconResId = iconResId;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setTitleResId(int titleResId) {
            setTitle(getApplication().getString(titleResId));
        }

        public void setValue(boolean value) {
            setValueSafely(this.value, value);
        }
    }

    public static class BooleanSettingView extends SettingView implements View.OnClickListener{

        private CheckedTextView checkBox;
        private final BooleanViewModel viewModel;

        public BooleanSettingView(BooleanViewModel viewModel) {
            this.viewModel = viewModel;
        }

        @Override
        public void inflate(LayoutInflater inflater, ViewGroup container) {
            // inflateItem adds the row to container, and the checkable text view inside it carries
            // the title, the icon and the click handling.
            View container2 = SettingView.inflateItem(inflater, LayoutIds.SETTING_LIST_ITEM, container);
            checkBox = container2.findViewById(ViewIds.CHECKED_TEXT);
            checkBox.setText(viewModel.getTitle());
            checkBox.setOnClickListener(this);
            int iconId = viewModel.getIconResId();
            // An icon id of zero or less, such as the -1 default, means no icon.
            if (iconId > 0)
                SettingView.setIconResource(checkBox, iconId);
            refresh();
        }

        public boolean isChecked() {
            return viewModel.getValue();
        }

        @SuppressWarnings("unused")
        public void setValue(boolean value) {
            viewModel.setValue(value);
            refresh();
        }

        protected void refresh() {
            // checkBox stays null until inflate runs, so an earlier setValue only updates the view
            // model.
            if (checkBox != null)
                checkBox.setChecked(isChecked());
        }

        @Override
        public void onClick(View v) {
            // The toggle goes through setValue so the view model and the check mark change
            // together before listeners hear of it.
            setValue(!isChecked());
            notifyChanged();
        }
    }

    @Override
    public void save(PrefixedPreferences preferences) {
        preferences.putBoolean(getKey(), value);
    }

    @Override
    public void load(PrefixedPreferences preferences) {
        this.value = preferences.getBoolean(getKey(), defaultValue);
    }

    @SuppressWarnings("unused")
    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

    public BooleanSettingView createView(BooleanViewModel viewModel, LayoutInflater inflater, ViewGroup container) {
        BooleanSettingView view = new BooleanSettingView(viewModel);
        // The view is inflated into container right away, so the returned view is already on
        // screen showing the view model's current value.
        view.inflate(inflater, container);
        return view;
    }

}
