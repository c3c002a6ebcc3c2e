/*
 * Fragment that only supplies the settingsList layout id to its base class.
 */
package se.evrivik.lib.menu;

public class SettingsListFragment extends BaseLayoutFragment
    {


        @Override protected int getLayoutId()
            {
            return LayoutIds.settingsList;
            }


    }
