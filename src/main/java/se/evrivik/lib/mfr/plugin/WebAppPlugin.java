/*
 * Web-app plugin that adds inline HTML, a link target and a zoom-control mode to a URL-based
 * plugin. parseValues pulls those three options out of the Pluginvalue array and forwards every
 * other entry to the superclass, and updateFrom copies them from another instance of the same
 * type.
 */
package se.evrivik.lib.mfr.plugin;

import android.net.Uri;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.plugin.PluginInfo;
import app.support.JsonUtils;
import util.CsvCodec;

import se.evrivik.lib.menu.WebAppFragment;
import se.evrivik.lib.menu.WebViewFragment;

public class WebAppPlugin
    extends BaseUrlPlugin
{
  private String html;
  private WebViewFragment.ZoomMode zoomControls;
  private String target;

  public WebAppPlugin()
  {
  }

  public WebAppPlugin(JSONObject json, Uri baseUrl)
      throws JSONException
  {
    super(json, baseUrl);
  }

  /*===========================================================================================*/
  enum Option
  /*===========================================================================================*/
  {
    /**
     * Constant names are matched against upper-cased option names, so "visible_zoom_controls"
     * selects VISIBLE_ZOOM_CONTROLS.
     */
    HTML,
    VISIBLE_ZOOM_CONTROLS,
    TARGET,
  }

  public String getHtml()
  {
    return html;
  }

  @Override
  public WebAppFragment createListFragment()
  {
    return new WebAppFragment();
  }

  public String getTarget()
  {
    return target;
  }

  public WebViewFragment.ZoomMode getZoomControls()
  {
    return zoomControls;
  }

  public void setHtml(String html)
  {
    this.html = html;
  }

  public void setTarget(String target)
  {
    this.target = target;
  }

  public void setZoomControls(WebViewFragment.ZoomMode zoomControls)
  {
    this.zoomControls = zoomControls;
  }

  /**
   * Returns true if the superclass reported a change or if any of zoom mode, html or target
   * differed and was copied; a plugin of another type only gets the superclass merge.
   */
  @Override
  public boolean updateFrom(PluginInfo plugin)
  {
    boolean updated = super.updateFrom(plugin);

    if (plugin instanceof WebAppPlugin)
    {
      WebAppPlugin p = (WebAppPlugin) plugin;

      if (!CsvCodec.equal(getZoomControls(), p.getZoomControls()))
      {
        setZoomControls(p.getZoomControls());
        updated = true;
      }

      if (!CsvCodec.equal(getHtml(), p.getHtml()))
      {
        setHtml(p.getHtml());
        updated = true;
      }

      if (!CsvCodec.equal(getTarget(), p.getTarget()))
      {
        setTarget(p.getTarget());
        updated = true;
      }
    }

    return updated;
  }

  /**
   * Resets the three fields first, so an option absent this time reverts to DEFAULT zoom or null.
   * Entries whose name is missing or not an Option go to super.parseValues, while a non-integer
   * zoom value throws JSONException out of this method.
   */
  @Override
  protected void parseValues(JSONArray values)
      throws JSONException
  {
    zoomControls = WebViewFragment.ZoomMode.DEFAULT;
    html = null;
    target = null;

    JSONArray unparsedValues = new JSONArray();

    for (int i = 0; i < values.length(); i++)
    {
      JSONObject value = values.getJSONObject(i);
      JSONObject option = value.getJSONObject("Pluginoption");
      String nameStr = JsonUtils.getStringOrNull(option, "name");

      try
      {
        Option name = Option.valueOf(nameStr.toUpperCase(Locale.US));
        switch (name)
        {
          case HTML:
            html = JsonUtils.getStringOrNull(value, "value");
            break;

          case TARGET:
            target = JsonUtils.getStringOrNull(value, "value");
            break;

          case VISIBLE_ZOOM_CONTROLS:
            // Any non-zero value makes the controls VISIBLE and zero makes them INVISIBLE; DEFAULT
            // remains only when the option is absent.
            boolean visible = 0 != value.getInt("value");
            if (visible)
            {
              zoomControls = WebViewFragment.ZoomMode.VISIBLE;
            }
            else
            {
              zoomControls = WebViewFragment.ZoomMode.INVISIBLE;
            }
            break;
        }
      }
      catch (IllegalArgumentException | NullPointerException e)
      {
        unparsedValues.put(value);
      }
    }

    super.parseValues(unparsedValues);
  }
}
