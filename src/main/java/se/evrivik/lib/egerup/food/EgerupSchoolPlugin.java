/*
 * Configures a plugin from a JSON parameter string, keeping an optional URL and optional lists of
 * province, district and school names. It also chooses the fragments shown for the list view and
 * for fragment types 2 and 3. The getters return null until setParams has parsed the matching key.
 * One CacheStore is created on first request and shared by all instances; it adds a JSON Accept
 * header and a User-Agent header to each HTTP connection.
 */
package se.evrivik.lib.egerup.food;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import app.data.CacheStore;

import app.log.Logger;

import app.school.PickSchoolFragment;
import app.school.SchoolMenuFragment;
import app.school.SchoolPickerFragment;
import app.school.StringRes;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.menu.BasePluginFragment;
import se.evrivik.lib.mfr.plugin.InternalPlugin;

import app.plugin.PluginInfo;

import app.support.JsonUtils;

public class EgerupSchoolPlugin extends InternalPlugin {

  /**
   * Shared by every instance and built lazily by getConnectionConfig; it stays null until that
   * method first runs.
   */
  private static CacheStore connectionConfig;

  private String url;
  /**
   * Null when the params have no provinces array, which differs from an empty list parsed from [].
   */
  private List<String> provinces;
  private List<String> districts;
  private List<String> schools;

  public EgerupSchoolPlugin(JSONObject json, Uri sharedUri) throws JSONException {
    super(json, sharedUri);
  }

  @Override
  public BasePluginFragment<? extends PluginInfo> createListFragment() {
    return new SchoolMenuFragment();
  }

  public EgerupSchoolPlugin() {
  }

  /**
   * Creates the store only on the first call, then returns that same object on each later call.
   */
  public static CacheStore getConnectionConfig() {
    if (connectionConfig == null) {
      connectionConfig = new CacheStore() {
        @Override
        public void prepare(HttpURLConnection c) {
          c.addRequestProperty("Accept", "application/json");
          c.addRequestProperty("User-Agent", getUserAgent());
        }
        @Override
        public void onResponse(HttpURLConnection connection) {
        }
      };
    }

    return connectionConfig;
  }

  private static String getUserAgent() {
    // Appends a gzip marker to the agent string read from the http.agent system property.
    return System.getProperty("http.agent") + "; gzip";
  }

  public List<String> getDistricts() {
    return districts;
  }

  @Override
  public BasePluginFragment<? extends PluginInfo> fragmentForType(int type) {
    // Types 2 and 3 get the school pickers; any other type falls back to the parent's choice.
    switch (type) {
      case 2:
        return new PickSchoolFragment();
      case 3:
        return new SchoolPickerFragment();
      default:
        return super.fragmentForType(type);
    }
  }

  public String getTitle(Context context) {
    return context.getString(StringRes.school_title);
  }

  @Override
  public void setParams(String params) {
    super.setParams(params);

    // All four fields are cleared first, so a later call with empty or unparsable params drops
    // values from an earlier call instead of keeping them.
    url = null;
    provinces = null;
    districts = null;
    schools = null;
    if (!TextUtils.isEmpty(params)) {
      // Keys are read in the order url, provinces, districts, schools. If one throws, the catch
      // below logs it, fields after it stay null, and the list being filled keeps only the
      // elements read before the failure.
      try {
        JSONObject json = new JSONObject(params);
        url = JsonUtils.getStringOrNull(json, "url");

        {
          JSONArray ar = json.optJSONArray("provinces");
          if (ar != null) {
            provinces = new ArrayList<String>();
            for (int i = 0; i < ar.length(); i++) {
              provinces.add(ar.getString(i));
            }
          }
        }

        {
          JSONArray ar = json.optJSONArray("districts");
          if (ar != null) {
            districts = new ArrayList<String>();
            for (int i = 0; i < ar.length(); i++) {
              districts.add(ar.getString(i));
            }
          }
        }
        {
          JSONArray ar = json.optJSONArray("schools");
          if (ar != null) {
            schools = new ArrayList<String>();
            for (int i = 0; i < ar.length(); i++) {
              schools.add(ar.getString(i));
            }
          }
        }
      } catch (Exception e) {
        Logger.warn("Plugin " + getPluginId() + " could not parse parameters: " + params, e);
      }
    }
  }

  public List<String> getProvinces() {
    return provinces;
  }

  public List<String> getSchools() {
    return schools;
  }

  public String getUrl() {
    return url;
  }

}
