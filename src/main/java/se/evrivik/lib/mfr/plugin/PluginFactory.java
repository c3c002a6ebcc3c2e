/*
 * Turns server plugin JSON into PluginInfo objects. parseItem hands each object to createPlugin,
 * which reads the Plugintype name, resolves the server base URL and picks a branch. External and
 * web-app plugins are built directly. Auth and internal plugins first pull an identifying value
 * out of their Pluginvalue list, map it to a class through the registered resolver lists, check
 * that class's minimum SDK level by reflection and then call its (JSONObject, Uri) constructor.
 * The resolver lists must be set before auth or internal plugins are parsed, otherwise those
 * branches return null; unresolvable, unsupported or unconstructible plugins are logged and yield
 * null rather than an exception.
 */
package se.evrivik.lib.mfr.plugin;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.parse.ComponentFactory;
import app.log.Logger;
import app.plugin.AuthType;
import app.plugin.PluginInfo;
import app.support.JsonUtils;

import se.evrivik.lib.menu.MfrApplication;
import se.evrivik.lib.mfr.statistics.StatisticsPlugin;
import se.evrivik.lib.mfr.widget.CarouselPlugin;
import se.evrivik.lib.mfr.widget.WidgetPlugin;
import se.evrivik.lib.mfr.widget.WidgetTabPlugin;

public class PluginFactory
    extends ComponentFactory<PluginInfo>
{
  protected final Context context;
  /**
   * Resolver lists are consulted in order and stay null until their setters run; a null list means
   * no class is ever found.
   */
  private List<AuthClassResolver> authResolvers;
  private List<InternalClassResolver> internalResolvers;

  public PluginFactory(Context context)
  {
    super("plugins");

    this.context = context;
  }

  /**
   * Returns null, after logging, in three cases: no resolver knows the auth method (including when
   * the method option is absent and null is looked up), the device SDK is below the class's
   * minimum, or construction fails.
   */
  protected AuthPlugin createAuthPlugin(JSONObject json, Uri baseUrl)
      throws JSONException
  {
    String methodName = findAuthMethod(json);
    Class<? extends AuthPlugin> cls = findAuthClass(methodName);

    if (cls == null)
    {
      Logger.warn("Unhandled auth plugin: '" + methodName + "'");

      return null;
    }

    // Check version
    int minVersion = readMinSdk(cls);

    // Example: a class reporting minimum 21 on a device at SDK 19 is skipped with an info log
    // instead of being instantiated.
    if (Build.VERSION.SDK_INT < minVersion)
    {
      Logger.info("Unsupported auth plugin: '" + methodName + "', insufficient version: " + Build.VERSION.SDK_INT + " < " + minVersion);

      return null;
    }

    try
    {
      // getConstructor only finds a public constructor with exactly these parameter types; any
      // failure, including an exception thrown inside the constructor, lands in the catch below.
      return cls.getConstructor(JSONObject.class, Uri.class).newInstance(json, baseUrl);
    }
    catch (Exception e)
    {
      Logger.error("Could not create instance of plugin class: " + cls.getName(), e);

      return null;
    }
  }

  /**
   * Works like createAuthPlugin, but keys the lookup on the internal app id and the internal
   * resolvers; the same three null-returning cases apply.
   */
  protected InternalPlugin createInternalPlugin(JSONObject json, Uri baseUrl)
      throws JSONException
  {
    String appId = findInternalAppId(json);
    Class<? extends InternalPlugin> cls = findInternalClass(appId);

    if (cls == null)
    {
      Logger.warn("Unhandled internal plugin: '" + appId + "'");

      return null;
    }

    // Check version
    int minVersion = readMinSdk(cls);

    if (Build.VERSION.SDK_INT < minVersion)
    {
      Logger.info("Unsupported internal plugin: '" + appId + "', insufficient version: " + Build.VERSION.SDK_INT + " < " + minVersion);

      return null;
    }

    try
    {
      return cls.getConstructor(JSONObject.class, Uri.class).newInstance(json, baseUrl);
    }
    catch (Exception e)
    {
      Logger.error("Could not create instance of plugin class: " + cls.getName(), e);

      return null;
    }
  }

  @Override
  public PluginInfo parseItem(JSONObject json)
      throws JSONException
  {
    return createPlugin(json);
  }

  /**
   * Example: a Plugintype name of "web_app" upper-cases to WEB_APP and builds a WebAppPlugin
   * directly. Only a missing Plugintype object or an unknown or missing type name throws; failures
   * inside the auth and internal branches surface as a null result.
   */
  public PluginInfo createPlugin(JSONObject json)
      throws JSONException
  {
    PluginInfo plugin = null;
    JSONObject typeObject = json.getJSONObject("Plugintype");
    String typeNameStr = JsonUtils.getStringOrNull(typeObject, "name");
    AuthType type;

    try
    {
      // Locale.US keeps upper-casing stable on locales such as Turkish. An unknown or missing name
      // becomes a JSONException.
      type = AuthType.valueOf(typeNameStr.toUpperCase(Locale.US));
    }
    catch (IllegalArgumentException | NullPointerException e)
    {
      throw new JSONException("Unknown plugin type name: " + typeNameStr);
    }

    // The base URL is read from the application singleton on every call and passed unchanged to
    // whichever constructor runs.
    Uri baseUrl = Uri.parse(MfrApplication.getInstance().getServerBaseUrl());

    // plugin starts as null, so a type with no case here is returned as null.
    switch (type)
    {
      case AUTH:
        plugin = createAuthPlugin(json, baseUrl);
        break;

      case EXTERNAL:
        plugin = new ExternalPlugin(json, baseUrl);
        break;

      case INTERNAL:
        plugin = createInternalPlugin(json, baseUrl);
        break;

      case WEB_APP:
        plugin = new WebAppPlugin(json, baseUrl);
        break;
    }

    return plugin;
  }

  /**
   * Scans the Pluginvalue entries in order and returns the value of the first whose option name
   * upper-cases to AUTH_METHOD. Entries with unknown or missing names are logged and skipped
   * rather than ending the scan, but a missing Pluginvalue array or Pluginoption object still
   * throws. Returns null if no entry matches.
   */
  protected String findAuthMethod(JSONObject pluginJson)
      throws JSONException
  {
    JSONArray valuesArray = pluginJson.getJSONArray("Pluginvalue");

    for (int i = 0; i < valuesArray.length(); i++)
    {
      JSONObject valueJson = valuesArray.getJSONObject(i);
      JSONObject optionJson = valueJson.getJSONObject("Pluginoption");
      String nameStr = JsonUtils.getStringOrNull(optionJson, "name");

      try
      {
        AuthPlugin.AuthOption name = AuthPlugin.AuthOption.valueOf(nameStr.toUpperCase(Locale.US));

        switch (name)
        {
          case AUTH_METHOD:
            return JsonUtils.getStringOrNull(valueJson, "value");
        }
      }
      catch (IllegalArgumentException | NullPointerException e)
      {
        Logger.error("Unknown auth plugin option name: " + nameStr, e);
      }
    }

    return null;
  }

  /**
   * Same scan as findAuthMethod, looking for the first INTERNAL_APP_ID option; returns null when
   * none is present.
   */
  protected String findInternalAppId(JSONObject pluginJson)
      throws JSONException
  {
    JSONArray valuesArray = pluginJson.getJSONArray("Pluginvalue");

    for (int i = 0; i < valuesArray.length(); i++)
    {
      JSONObject valueJson = valuesArray.getJSONObject(i);
      JSONObject optionJson = valueJson.getJSONObject("Pluginoption");
      String nameStr = JsonUtils.getStringOrNull(optionJson, "name");

      try
      {
        InternalPlugin.InternalOption name = InternalPlugin.InternalOption.valueOf(nameStr.toUpperCase(Locale.US));

        switch (name)
        {
          case INTERNAL_APP_ID:
            return JsonUtils.getStringOrNull(valueJson, "value");
        }
      }
      catch (IllegalArgumentException | NullPointerException e)
      {
        Logger.error("Unknown internal plugin option name: " + nameStr, e);
      }
    }

    return null;
  }

  /**
   * The first resolver returning a non-null class wins, so earlier list entries take priority over
   * later ones for the same name.
   */
  protected Class<? extends AuthPlugin> findAuthClass(String normalizedName)
  {
    if (authResolvers != null)
    {
      for (AuthClassResolver resolver : authResolvers)
      {
        Class<? extends AuthPlugin> cls = resolver.resolveAuthClass(normalizedName);

        if (cls != null)
          return cls;
      }
    }

    return null;
  }

  /**
   * Uses the same first-match-wins order over the internal resolvers.
   */
  public Class<? extends InternalPlugin> findInternalClass(String normalizedName)
  {
    if (internalResolvers != null)
    {
      for (InternalClassResolver resolver : internalResolvers)
      {
        Class<? extends InternalPlugin> cls = resolver.resolveInternalClass(normalizedName);

        if (cls != null)
          return cls;
      }
    }

    return null;
  }

  /**
   * Calls the class's public no-argument getMinSdkVersion by reflection; getMethod also finds an
   * inherited public static method, so a class without its own uses its nearest ancestor's. The
   * argument to invoke is ignored for a static method. Any failure, such as a missing method or a
   * non-Integer result, logs a warning and falls back to PluginInfo's own minimum.
   */
  protected int readMinSdk(Class<? extends PluginInfo> cls)
  {
    try
    {
      Method method = cls.getMethod("getMinSdkVersion");

      return (Integer) method.invoke(cls);
    }
    catch (Exception e)
    {
      Logger.warn("Could not perform version check for plugin: " + cls.getName(), e);
    }

    return PluginInfo.getMinSdkVersion();
  }

  /**
   * The list is stored as given, so later changes to it are seen by findAuthClass.
   */
  public void setAuthResolvers(List<AuthClassResolver> authResolvers)
  {
    this.authResolvers = authResolvers;
  }

  public void setInternalResolvers(List<InternalClassResolver> resolvers)
  {
    internalResolvers = resolvers;
  }

  /*===========================================================================================*/
  public interface InternalClassResolver
  /*===========================================================================================*/
  {
    Class<? extends InternalPlugin> resolveInternalClass(String normalizedName);
  }

  /*===========================================================================================*/
  public interface AuthClassResolver
  /*===========================================================================================*/
  {
    Class<? extends AuthPlugin> resolveAuthClass(String normalizedName);
  }

  /*===========================================================================================*/
  public static class MfrAuthClassResolver
      implements AuthClassResolver
  /*===========================================================================================*/
  {
    /**
     * Matches only the exact, case-sensitive name Mfr; anything else, including null, returns null
     * so the next resolver can try.
     */
    @Override
    public Class<? extends AuthPlugin> resolveAuthClass(String normalizedName)
    {
      if ("Mfr".equals(normalizedName))
        return MfrAuthPlugin.class;

      return null;
    }
  }

  /*===========================================================================================*/
  public static class DefaultInternalResolver
      implements InternalClassResolver
  /*===========================================================================================*/
  {
    /**
     * Maps exact, case-sensitive app ids to plugin classes; for example "Message" yields
     * SendMessagePlugin, while "rss" matches nothing because only "RSS" is listed. An unmatched or
     * null id returns null.
     */
    @Override
    public Class<? extends InternalPlugin> resolveInternalClass(String normalizedName)
    {
      if ("About".equals(normalizedName))
        return AboutPlugin.class;

      if ("AuthList".equals(normalizedName))
        return AuthListPlugin.class;

      if ("BusinessHours".equals(normalizedName))
        return BusinessHoursPlugin.class;

      if ("Categories".equals(normalizedName))
        return CategoriesPlugin.class;

      if ("CategoryContents".equals(normalizedName))
        return CategoryContentsPlugin.class;

      if ("CategoryMap".equals(normalizedName))
        return CategoryMapPlugin.class;

      if ("Config".equals(normalizedName))
        return ConfigPlugin.class;

      if ("Contacts".equals(normalizedName))
        return ContactsPlugin.class;

      if ("Debug".equals(normalizedName))
        return DebugPlugin.class;

      if ("Grid".equals(normalizedName))
        return PluginGridPlugin.class;

      if ("InternalMessage".equals(normalizedName))
        return MsgPlugin.class;

      if ("LoginStartScreen".equals(normalizedName))
        return LoginStartScreenPlugin.class;

      if ("Message".equals(normalizedName))
        return SendMessagePlugin.class;

      if ("MfrAuthGen".equals(normalizedName))
        return MfrAuthGeneratorPlugin.class;

      if ("PickFavorites".equals(normalizedName))
        return PickFavoritesPlugin.class;

      if ("PluginBgList".equals(normalizedName))
        return PluginBgListPlugin.class;

      if ("PluginList".equals(normalizedName))
        return PluginListPlugin.class;

      if ("PluginSettingsList".equals(normalizedName))
        return PluginSettingsListPlugin.class;

      if ("RSS".equals(normalizedName))
        return RssPlugin.class;

      if ("Settings".equals(normalizedName))
        return SettingsPlugin.class;

      if ("Statistics".equals(normalizedName))
        return StatisticsPlugin.class;

      if ("Widget".equals(normalizedName))
        return WidgetPlugin.class;

      if ("WidgetCarousel".equals(normalizedName))
        return CarouselPlugin.class;

      if ("WidgetTab".equals(normalizedName))
        return WidgetTabPlugin.class;

      return null;
    }
  }
}
