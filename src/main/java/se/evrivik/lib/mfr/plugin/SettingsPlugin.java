/*
 * Settings-screen plugin whose one parsed option decides whether contact info is shown.
 */
package se.evrivik.lib.mfr.plugin;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;

import se.evrivik.lib.menu.SettingsFragment;

public class SettingsPlugin
    extends InternalPlugin
{
  private boolean showContactInfo;

  public SettingsPlugin()
  {
  }

  public SettingsPlugin(JSONObject json, Uri baseUrl)
      throws JSONException
  {
    super(json, baseUrl);
  }

  public boolean getShowContactInfo()
  {
    return showContactInfo;
  }

  @Override
  public SettingsFragment createListFragment()
  {
    return new SettingsFragment();
  }

  @Override
  public void setParams(String rawParams)
  {
    super.setParams(rawParams);

    // Reset to true on each call, so it is false only when show_contact_info is present and equals
    // 0; unparseable params are logged and leave it true.
    showContactInfo = true;

    if (!TextUtils.isEmpty(rawParams))
    {
      try
      {
        JSONObject json = new JSONObject(rawParams);

        if (json.has("show_contact_info"))
        {
          showContactInfo = 0 != json.getInt("show_contact_info");
        }
      }
      catch (Exception e)
      {
        Logger.warn("Plugin " + getPluginId() + " could not parse parameters: " + rawParams, e);
      }
    }
  }
}
