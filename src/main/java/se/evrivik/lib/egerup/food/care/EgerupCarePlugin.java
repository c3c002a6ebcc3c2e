/*
 * Reuses the school plugin's parameter parsing and shared connection setup. It swaps in
 * care-specific fragments for the list view and for fragment types 2 and 3, and uses a care title
 * string.
 */
package se.evrivik.lib.egerup.food.care;

import android.content.Context;
import android.net.Uri;

import app.school.StringRes;

import care.CareMenuFragment;
import care.CarePickerFragment;
import care.PickCareFragment;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.egerup.food.EgerupSchoolPlugin;
import se.evrivik.lib.menu.BasePluginFragment;

import app.plugin.PluginInfo;

public class EgerupCarePlugin extends EgerupSchoolPlugin {

  public EgerupCarePlugin(JSONObject json, Uri sharedUri) throws JSONException {
    super(json, sharedUri);
  }

  @Override
  public BasePluginFragment<? extends PluginInfo> createListFragment() {
    return new CareMenuFragment();
  }

  public EgerupCarePlugin() {

  }

  @Override
  public String getTitle(Context context) {
    return context.getString(StringRes.care_title);
  }

  @Override
  public BasePluginFragment<? extends PluginInfo> fragmentForType(int type) {
    // Overrides the same two types the parent maps, so the parent's school fragments are never
    // returned here; other types go up through the parent's default branch.
    switch (type) {
      case 2:
        return new PickCareFragment();
      case 3:
        return new CarePickerFragment();
      default:
        return super.fragmentForType(type);
    }
  }
}
