/*
 * A setting holds a set of string keys and stores them as one encoded string, shown as a list
 * where each row toggles one key in the set. The Setting side decodes and encodes the set with
 * CsvCodec. The view model keeps the selected keys in LiveData beside the inherited item list. The
 * view checks the rows whose tag key is in the set and flips that key's membership on click.
 */
package se.evrivik.lib.mfr.setting;

import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;

import androidx.lifecycle.MutableLiveData;

import java.util.HashSet;
import java.util.Set;

import se.evrivik.lib.menu.PrefixedPreferences;
import util.CsvCodec;

public class StringSetSetting extends ListSetting {

    private final Set<String> defaultValues = new HashSet<>();
    private final Set<String> values = new HashSet<>();

    public StringSetSetting(String key, Set<String> defaultValues) {
        super(key);

        if (defaultValues != null) {
            this.defaultValues.addAll(defaultValues);
            values.addAll(defaultValues);
        }
    }

    @Override
    public void load(PrefixedPreferences preferences) {
        values.clear();
        String value = preferences.getString(getKey(), null);
        // When no string is stored the defaults are restored, and otherwise CsvCodec decodes the
        // stored string into values.
        if (value == null && defaultValues != null)
            values.addAll(defaultValues);
        else
            CsvCodec.readInto(values, value, '\\', ',');
    }

    @Override
    public void save(PrefixedPreferences preferences) {
        String string = CsvCodec.encode(values, '\\', ',');
        preferences.putString(getKey(), string.toString());
    }

    public void setValues(Set<String> values) {
        // Passing the set's own instance returns early, since clearing it first would empty the
        // source before addAll.
        if (values == this.values)
            return;
        this.values.clear();
        this.values.addAll(values);
    }

    public Set<String> getValues() {
        // This returns the live internal set, so callers' changes reach it directly.
        return values;
    }

    public static class StringSetViewModel extends ListViewModel {

        protected final MutableLiveData<HashSet<String>> value = new MutableLiveData<>();

        public StringSetViewModel(Application application) {
            super(application);
            value.setValue(new HashSet<>());
        }

        @Override
        public void restore(Bundle state, String key) {
            // The items come back under the suffixed key and the selected set under the bare key.
            super.restore(state, key);
            if (state.containsKey(key)) {
                setValue((HashSet<String>)(state.getSerializable(key)));
            }
        }

        @Override
        public void save(Bundle outState, String key) {
            super.save(outState, key);
            outState.putSerializable(key, getValue());
        }

        public void addValue(String key) {
            // The set is changed in place and then set again so observers are notified.
            HashSet<String> value = getValue();
            value.add(key);
            setValue(value);
        }

        public void removeValue(String key) {
            HashSet<String> value = getValue();
            value.remove(key);
            setValue(value);
        }

        public void replaceValues(Set<String> values) {
            HashSet<String> value = getValue();
            // The copy is skipped when given the held set itself, which clear would otherwise
            // empty, but setValue still runs so observers hear of it.
            if (values != value) {
                value.clear();
                value.addAll(values);
            }
            setValue(value);
        }

        public HashSet<String> getValue() {
            return value.getValue();
        }

        public void setValue(HashSet<String> value) {
            setValueSafely(this.value, value);
        }
    }

    public static class StringSetSettingView extends ListSettingView<StringSetViewModel> {

        public StringSetSettingView(StringSetViewModel stringSetViewModel) {
            super(stringSetViewModel);
        }

        @Override
        protected boolean isChecked(String key) {
            return viewModel.getValue().contains(key);
        }

        @Override
        public void onClick(View v) {
            // The row tag holds the item key that inflate stored.
            String key = ((CheckedTextView)(v)).getTag().toString();
            if (isChecked(key))
                viewModel.removeValue(key);
            else
                viewModel.addValue(key);
            refreshChecks();
            notifyChanged();
        }

        public void setValues(Set<String> values) {
            viewModel.replaceValues(values);
            refreshChecks();
        }

        public Set<String> getValues() {
            return viewModel.getValue();
        }
    }
}
