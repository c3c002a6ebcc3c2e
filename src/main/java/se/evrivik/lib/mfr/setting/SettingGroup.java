/*
 * A fixed array of settings is grouped so all of them load or save together, in array order,
 * against the application's PrefixedPreferences.
 */
package se.evrivik.lib.mfr.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import se.evrivik.lib.menu.LayoutIds;
import se.evrivik.lib.menu.MfrApplication;
import se.evrivik.lib.menu.PrefixedPreferences;

public abstract class SettingGroup {
    public static View addItemView(LayoutInflater inflater, ViewGroup container) {
        // The view is appended to container, and ListSettingView uses this between its rows.
        View v = inflater.inflate(LayoutIds.SETTING_ITEM, container, false);
        container.addView(v);
        return v;
    }

    private static PrefixedPreferences getStore(Context context)  {
        // The application context must be an MfrApplication, or the cast throws
        // ClassCastException.
        return ((MfrApplication)context.getApplicationContext()).getPreferences();
    }

    protected abstract Setting[] getSettings();

    public void loadAll(Context context) {
        PrefixedPreferences store = getStore(context);
        for (Setting setting : getSettings())
            setting.load(store);
    }

    public void saveAll(Context context) {
        PrefixedPreferences store = getStore(context);
        for (Setting setting : getSettings())
            setting.save(store);
    }
}
