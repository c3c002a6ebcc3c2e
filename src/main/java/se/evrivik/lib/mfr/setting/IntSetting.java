/*
 * An integer setting is stored in PrefixedPreferences and edited with a seek bar. Its view model
 * clamps the value into a min–max range and derives title and summary strings from it. The view
 * model keeps value, title and summary in LiveData and rebuilds the labels on every setValue. The
 * slider maps its zero-based progress onto the range by offsetting with the minimum, writes each
 * change back through the view model, and then refreshes its widgets from it.
 */
package se.evrivik.lib.mfr.setting;

import android.app.Application;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;

import se.evrivik.lib.menu.LayoutIds;
import se.evrivik.lib.menu.PrefixedPreferences;
import se.evrivik.lib.menu.ViewIds;

public class IntSetting extends Setting {
    /**
     * load falls back to this when the preferences have no entry for the key.
     */
    private final int defaultValue;
    private int value;

    public IntSetting(String key, int defaultValue) {
        super(key);
        this.defaultValue = defaultValue;
        value = defaultValue;
    }

    public static class IntSettingSliderView extends SliderSettingView<IntViewModel> {
        @SuppressWarnings("unused")
        protected IntSettingSliderView(IntViewModel viewModel) {
            super(viewModel);
        }
    }

    public static class IntViewModel extends SettingViewModel {

        protected final MutableLiveData<Integer> value = new MutableLiveData<>();
        private final MutableLiveData<String> title = new MutableLiveData<>();
        private final MutableLiveData<String> summary = new MutableLiveData<>();
        /**
         * These are string resource ids for the labels, and an id of zero or less means that label
         * is not used.
         */
        private int defaultResId;
        private int pluralResId;
        private int lowerLimitResId;
        private int upperLimitResId;
        private int minValue;
        private int maxValue;

        public IntViewModel(Application application) {
            // Min and max of 0 pin every value to 0, and the label resource ids of -1 leave the
            // title and summary empty.
            this(application, 0, 0, -1, -1, -1, -1);
        }

        public IntViewModel(Application application,
                            int minValue, int maxValue, int defaultResId, int pluralResId, int lowerLimitResId, int upperLimitResId) {
            super(application);
            this.defaultResId = defaultResId;
            this.pluralResId = pluralResId;
            this.lowerLimitResId = lowerLimitResId;
            this.upperLimitResId = upperLimitResId;
            this.minValue = minValue;
            this.maxValue = maxValue;
            // Running through clamp and updateLabels makes the value start inside the range with
            // matching labels, so with min 5 and max 10 it starts at 5.
            setValue(0);
        }

        private int clamp(int value) {
            // The value is raised to minValue and then lowered to maxValue, so with min 1 and max
            // 10, 15 becomes 10 and -3 becomes 1.
            return Integer.min(maxValue, Integer.max(value, minValue));
        }

        public int getMax() {
            return maxValue;
        }

        public int getMin() {
            return minValue;
        }

        public String getTitle() {
            return title.getValue();
        }

        public int getValue() {
            return value.getValue();
        }

        protected String formatPlural(int pluralResId, int value) {
            // The value both picks the plural form and serves as its format argument.
            return getApplication().getResources().getQuantityString(pluralResId, value, value);
        }

        public String getSummary() {
            return summary.getValue();
        }

        public void restore(Bundle state, String key) {
            if (state.containsKey(key))
                setValue(state.getInt(key));
        }

        public void save(Bundle state, String key) {
            state.putInt(key, getValue());
        }

        public void setValue(int value) {
            value = clamp(value);
            setValueSafely(this.value, value);
            updateLabels(value);
        }

        // At a limit with its own label only that label is shown; otherwise the default title plus a plural summary.
        private void updateLabels(int value) {
            int stringResId = defaultResId;
            String summary = null;
            // The lower limit is tested first, so when min equals max and both limit labels exist,
            // the lower one wins. With min 0 and max 10, value 4 gives the default title plus the
            // plural text for 4.
            if (lowerLimitResId > 0 && value <= minValue)
                stringResId = lowerLimitResId;
            else if (upperLimitResId > 0 && value >= maxValue)
                stringResId = upperLimitResId;
            else if (pluralResId > 0)
                summary = formatPlural(pluralResId, value);
            // A title id of zero or less clears the title to null.
            setValueSafely(this.title, stringResId > 0 ? getApplication().getString(stringResId) : null);
            setValueSafely(this.summary, summary);
        }
    }

    protected static class SliderSettingView<T extends IntViewModel> extends SettingView implements SeekBar.OnSeekBarChangeListener {
        protected final T viewModel;
        private TextView titleView;
        private TextView summaryView;
        private SeekBar seekBar;

        protected SliderSettingView(T viewModel) {
            this.viewModel = viewModel;
        }

        @SuppressWarnings("unused")
        public int getValue() {
            return viewModel.getValue();
        }

        @Override
        public void inflate(LayoutInflater inflater, ViewGroup container) {
            View view = SettingView.inflateItem(inflater, LayoutIds.SLIDER_SETTING, container);
            titleView = view.findViewById(ViewIds.TITLE);
            summaryView = view.findViewById(ViewIds.SUMMARY);
            seekBar = view.findViewById(ViewIds.SEEK_BAR);
            // SeekBar progress runs from 0, so its maximum is the width of the range, and min 5
            // with max 20 gives a bar of 0 to 15.
            seekBar.setMax(viewModel.getMax() - viewModel.getMin());
            seekBar.setOnSeekBarChangeListener(this);
            refresh();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress 3 on a range starting at 5 sets value 8. fromUser is not checked, so
            // progress set from code also passes through here and notifies the listener.
            setValue(progress + viewModel.getMin());
            notifyChanged();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // unused
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // unused
        }

        public void setValue(int value) {
            viewModel.setValue(value);
            refresh();
        }

        protected void refresh() {
            if (seekBar != null) {
                // Progress is the value minus the minimum, so value 8 with min 5 puts the thumb at
                // 3.
                seekBar.setMax(viewModel.getMax() - viewModel.getMin());
                seekBar.setProgress(viewModel.getValue() - viewModel.getMin());
            }
            if (titleView != null)
                titleView.setText(viewModel.getTitle());
            if (summaryView != null)
                summaryView.setText(viewModel.getSummary());
        }
    }

    @SuppressWarnings("unused")
    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public void load(PrefixedPreferences preferences) {
        // The preferences value is stored as is, with no clamping, since only the view model
        // clamps.
        this.setValue(preferences.getInt(getKey(), defaultValue));
    }

    @Override
    public void save(PrefixedPreferences preferences) {
        preferences.putInt(getKey(), value);
    }

    public IntSettingSliderView createView(IntViewModel viewModel, LayoutInflater inflater, ViewGroup container) {
        IntSettingSliderView view = new IntSettingSliderView(viewModel);
        view.inflate(inflater, container);
        return view;
    }
}
