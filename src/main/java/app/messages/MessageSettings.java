package app.messages;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.evrivik.lib.mfr.setting.Setting;
import se.evrivik.lib.mfr.setting.SettingGroup;
import se.evrivik.lib.mfr.setting.StringSetSetting;

/**
 * The message group filter: the groups the user chose (filterGroupsSetting) among the groups the
 * menu offered (offeredGroupsSetting). A group never offered is hidden from the menu, and its
 * messages always show.
 */
public class MessageSettings
    extends SettingGroup
{
    public interface SettingsListener {
        void onSettingsChanged( MessageSettings settings);
    }

    private static final MessageSettings instance = new MessageSettings();

    public final StringSetSetting filterGroupsSetting = new StringSetSetting( "messageFilterGroups", null);

    public final StringSetSetting offeredGroupsSetting = new StringSetSetting( "messageOfferedGroups", null);

    private final Setting[] allSettings = new Setting[] { filterGroupsSetting, offeredGroupsSetting};

    private final List<SettingsListener> listeners = new ArrayList<>();

    public static MessageSettings getInstance() {
        return instance;
    }

    @Override
    protected Setting[] getSettings() {
        return allSettings;
    }

    public boolean isGroupHidden( String group) {
        return !offeredGroupsSetting.getValues().contains( group);
    }

    /**
     * Moves a filter kept in the default preferences under "message_groups" into this group.
     */
    public void migrateLegacySettings( Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context);
        Set<String> legacy = prefs.getStringSet( "message_groups", null);
        if ( legacy != null) {
            filterGroupsSetting.setValues( legacy);
            offeredGroupsSetting.setValues( legacy);
            saveAll( context);
            prefs.edit().remove( "message_groups").apply();
        }
    }

    /**
     * Stores the offered and chosen groups and tells the listeners.
     */
    public void setFilter( Context context, Set<String> offered, Set<String> chosen) {
        offeredGroupsSetting.setValues( new HashSet<>( offered));
        filterGroupsSetting.setValues( new HashSet<>( chosen));
        saveAll( context);
        for ( SettingsListener listener : new ArrayList<>( listeners)) {
            listener.onSettingsChanged( this);
        }
    }

    public void addListener( SettingsListener listener) {
        listeners.add( listener);
    }

    public void removeListener( SettingsListener listener) {
        listeners.remove( listener);
    }
}
