/*
 * Receives the SettingView whose value the user changed, through notifyChanged.
 */
package se.evrivik.lib.mfr.setting;

public interface SettingListener {
    void onChanged(Setting.SettingView settingView);
}
