/*
 * Holds the configuration for a send-message screen, parsed from a JSON params string: hints, an
 * optional help text with a show condition, the feedback methods offered with the contact fields
 * each requires, extra custom fields, a post target with its parameters, and validation rules.
 * setParams first resets every field to its default and then overwrites those present in the JSON,
 * so each call starts from a clean state. The getters return the stored objects as they are. A
 * BooleanNotifier created with every instance carries two boolean signals between publishers and
 * subscribers.
 */
package se.evrivik.lib.mfr.plugin;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;
import app.plugin.PluginInfo;
import app.support.JsonUtils;

import se.evrivik.lib.menu.BasePluginFragment;
import se.evrivik.lib.menu.CustomField;
import se.evrivik.lib.menu.FeedbackConfig;
import se.evrivik.lib.menu.SendMessageFragment;
import se.evrivik.lib.menu.SendMessageFragment2;

public class SendMessagePlugin extends InternalPlugin
{
  /**
   * Final and created in both constructors, so it exists before setParams runs and is never null.
   */
  public final BooleanNotifier booleanNotifier;
  private Map<FeedbackConfig.FeedbackMethod, String> feedbackLabels;
  private String helpText;

  public SendMessagePlugin()
  {
    booleanNotifier = new BooleanNotifier();
  }

  /**
   * The help show condition; ONCE_PER_INSTANCE is used when help omits show_when or no help is
   * given.
   */
  public enum ShowCondition
  {
    NEVER,
    ONCE_PER_TYPE,
    ONCE_PER_INSTANCE,
    EACH_LAUNCH_PER_TYPE,
    EACH_LAUNCH_PER_INSTANCE,
    ALWAYS;

    /**
     * Matches constant names case-insensitively, so "always" gives ALWAYS; a null or unknown name
     * throws IllegalArgumentException, which setParams catches.
     */
    static ShowCondition parse(String name)
    {
      for (ShowCondition condition : ShowCondition.values()) {
        if (condition.name().equalsIgnoreCase(name)) {
          return condition;
        }
      }
      throw new IllegalArgumentException("Unknown show condition: " + name);
    }
  }

  public SendMessagePlugin(JSONObject json, Uri baseUrl) throws JSONException
  {
    super(json, baseUrl);
    booleanNotifier = new BooleanNotifier();
  }

  private boolean feedbackEveryTime;
  private Map<FeedbackConfig.FeedbackMethod, EnumSet<FeedbackConfig.ContactField>> feedbackMethods;
  private FeedbackConfig.FeedbackMethod defaultFeedbackMethod;
  private EnumSet<FeedbackConfig.ContactField> contactFields;
  private ArrayList<CustomField> customFields;
  private String feedbackHeader;
  private boolean withTitle;
  private String titleHint;
  private String postUrl;
  private TreeMap<String, String> postParams;
  private TreeMap<String, String> validations;
  private String hint;
  private ShowCondition showCondition;

  public String getHint()
  {
    return hint;
  }

  @Override
  public SendMessageFragment createListFragment()
  {
    return new SendMessageFragment();
  }

  public Map<String, String> getPostParams()
  {
    return postParams;
  }

  public String getPostUrl()
  {
    return postUrl;
  }

  public ShowCondition getShowCondition()
  {
    return showCondition;
  }

  public String getTitleHint()
  {
    return titleHint;
  }

  public Map<String, String> getValidations()
  {
    return validations;
  }

  public boolean isWithTitle()
  {
    return withTitle;
  }

  public boolean isFeedbackEveryTime()
  {
    return feedbackEveryTime;
  }

  public ArrayList<CustomField> getCustomFields()
  {
    return customFields;
  }

  public FeedbackConfig.FeedbackMethod getDefaultFeedbackMethod()
  {
    return defaultFeedbackMethod;
  }

  public EnumSet<FeedbackConfig.ContactField> getContactFields()
  {
    return contactFields;
  }

  public Map<FeedbackConfig.FeedbackMethod, EnumSet<FeedbackConfig.ContactField>> getFeedbackMethods()
  {
    return feedbackMethods;
  }

  public String getFeedbackHeader()
  {
    return feedbackHeader;
  }

  public Map<FeedbackConfig.FeedbackMethod, String> getFeedbackLabels()
  {
    return feedbackLabels;
  }

  @Override
  public BasePluginFragment<? extends PluginInfo> fragmentForType(int type)
  {
    // Type 2 gets SendMessageFragment2; every other type is left to the superclass.
    if (type == 2)
      return new SendMessageFragment2();
    else
      return super.fragmentForType(type);
  }

  public String getHelpText()
  {
    return helpText;
  }

  /**
   * Default required contact fields per feedback method, used until a feedback_enabled list
   * replaces the whole map. For example MAIL requires name, address, zip code and city, while NONE
   * requires nothing.
   */
  private static EnumMap<FeedbackConfig.FeedbackMethod, EnumSet<FeedbackConfig.ContactField>> buildFeedbackRequirements()
  {
    EnumMap<FeedbackConfig.FeedbackMethod, EnumSet<FeedbackConfig.ContactField>> map;

    map = new EnumMap<FeedbackConfig.FeedbackMethod, EnumSet<FeedbackConfig.ContactField>>(FeedbackConfig.FeedbackMethod.class);
    map.put(FeedbackConfig.FeedbackMethod.NONE, EnumSet.noneOf(FeedbackConfig.ContactField.class));
    map.put(FeedbackConfig.FeedbackMethod.EMAIL, EnumSet.of(FeedbackConfig.ContactField.EMAIL));
    map.put(FeedbackConfig.FeedbackMethod.PHONE, EnumSet.of(FeedbackConfig.ContactField.PHONE));
    map.put(FeedbackConfig.FeedbackMethod.MAIL, EnumSet.of(FeedbackConfig.ContactField.NAME,
        FeedbackConfig.ContactField.ADDRESS,
        FeedbackConfig.ContactField.ZIPCODE,
        FeedbackConfig.ContactField.CITY));

    return map;
  }

  /*=============================================================================================*/
  public static class BooleanNotifier
    /*=============================================================================================*/
  {
    /**
     * Each channel keeps one listener and its last published value; a null state means nothing has
     * been published since creation or the last clear.
     */
    private ChangeListener changeListener;
    private ValueListener valueListener;
    private Boolean changeState;
    private Boolean valueState;

    /**
     * If a value was already published, the listener is called at once and is not stored, so it
     * will not hear later setValue calls; otherwise it replaces any earlier value listener.
     * Example: setValue(true) then subscribeValue(l) calls l.onValue(true) once.
     */
    public void subscribeValue(ValueListener listener)
    {
      if (valueState != null) {
        listener.onValue(valueState);
      }
      else {
        valueListener = listener;
      }
    }

    /**
     * Same replay-or-store rule as subscribeValue, applied to the change channel.
     */
    public void subscribeChange(ChangeListener listener)
    {
      if (changeState != null) {
        listener.onChange(changeState);
      }
      else {
        changeListener = listener;
      }
    }

    /**
     * Forgets both the stored value and the listener, so the next subscriber is stored instead of
     * replayed.
     */
    public void clearValue()
    {
      valueState = null;
      valueListener = null;
    }

    public void clearChange()
    {
      changeState = null;
      changeListener = null;
    }

    /**
     * Records the value first so a later subscriber gets it replayed, then notifies the stored
     * listener, if any.
     */
    public void setValue(boolean value)
    {
      valueState = value;
      if (valueListener != null) {
        valueListener.onValue(value);
      }
    }

    public void setChange(boolean value)
    {
      changeState = value;
      if (changeListener != null) {
        changeListener.onChange(value);
      }
    }

    public interface ValueListener
    {
      void onValue(boolean value);
    }

    public interface ChangeListener
    {
      void onChange(boolean value);
    }
  }

  /**
   * Order matters: all fields are reset before parsing, and parsing stops at the first exception,
   * which the catch at the end logs. Fields set before the failure keep their parsed values and
   * later ones keep the defaults set here. An empty or null string leaves only the defaults.
   */
  @Override
  public void setParams(String rawParams)
  {
    super.setParams(rawParams);
    hint = null;
    titleHint = null;
    withTitle = false;
    helpText = null;
    showCondition = ShowCondition.ONCE_PER_INSTANCE;
    postUrl = null;
    postParams = null;
    validations = null;
    feedbackLabels = null;
    feedbackMethods = buildFeedbackRequirements();
    defaultFeedbackMethod = FeedbackConfig.FeedbackMethod.NONE;
    feedbackEveryTime = false;
    feedbackHeader = null;
    contactFields = null;
    // customFields starts as an empty list rather than null, unlike contactFields, which stays
    // null unless a fully valid list is given.
    customFields = new ArrayList<>();

    if (!TextUtils.isEmpty(rawParams)) {
      try {
        JSONObject json = new JSONObject(rawParams);

        hint = JsonUtils.getStringOrNull(json, "hint");
        titleHint = JsonUtils.getStringOrNull(json, "title_hint");
        // Any non-zero integer enables the title; a missing key counts as 0.
        withTitle = 0 != json.optInt("with_title", 0);

        // Help text
        if (json.has("help")) {
          JSONObject helpJson = json.getJSONObject("help");

          helpText = JsonUtils.getStringOrNull(helpJson, "text");
          String showConditionName = JsonUtils.getStringOrNull(helpJson, "show_when");

          if (showConditionName != null) {
            showCondition = ShowCondition.parse(showConditionName);
          }
        }

        // Feedback enabled
        if (json.has("feedback_enabled")) {
          // Entries keep JSON order in the LinkedHashMaps, and the first entry becomes the default
          // method. A method listed twice keeps its first position but takes the later entry's
          // label and required fields. An entry without require gets an empty set. The maps
          // replace the defaults only after the whole array parses.
          JSONArray array = json.getJSONArray("feedback_enabled");
          Map<FeedbackConfig.FeedbackMethod, EnumSet<FeedbackConfig.ContactField>> feedbackMethods = new LinkedHashMap<>();
          Map<FeedbackConfig.FeedbackMethod, String> feedbackLabels = new LinkedHashMap<>();

          for (int i = 0; i < array.length(); i++) {
            JSONObject configJson = array.getJSONObject(i);
            FeedbackConfig.FeedbackMethod method = FeedbackConfig.FeedbackMethod.parse(configJson.getString("method"));

            if (i == 0) {
              defaultFeedbackMethod = method;
            }

            String label = JsonUtils.getStringOrNull(configJson, "label");
            if (label != null) {
              feedbackLabels.put(method, label);
            }

            JSONArray required = configJson.optJSONArray("require");
            EnumSet<FeedbackConfig.ContactField> contactFields = EnumSet.noneOf(FeedbackConfig.ContactField.class);
            if (required != null) {
              for (int j = 0; j < required.length(); j++) {
                contactFields.add(FeedbackConfig.ContactField.parse(required.getString(j)));
              }
            }

            feedbackMethods.put(method, contactFields);
          }

          this.feedbackMethods = feedbackMethods;
          this.feedbackLabels = feedbackLabels;
        }

        // Default feedback method
        if (json.has("feedback_default")) {
          // Processed after feedback_enabled, so an explicit method here overrides the first-entry
          // default; every_time is read only when a method is given.
          JSONObject configJson = json.getJSONObject("feedback_default");
          String methodJson = JsonUtils.getStringOrNull(configJson, "method");

          if (methodJson != null) {
            defaultFeedbackMethod = FeedbackConfig.FeedbackMethod.parse(methodJson);

            if (configJson.has("every_time")) {
              feedbackEveryTime = configJson.getInt("every_time") != 0;
            }
          }
        }

        feedbackHeader = JsonUtils.getStringOrNull(json, "feedback_header");

        // Contact fields enabled
        JSONArray listJson = json.optJSONArray("contact_fields_enabled");
        if (listJson != null) {
          EnumSet<FeedbackConfig.ContactField> contactFields = EnumSet.noneOf(FeedbackConfig.ContactField.class);
          for (int i = 0; i < listJson.length(); i++) {
            try {
              contactFields.add(FeedbackConfig.ContactField.parse(listJson.getString(i)));
            }
            catch (Exception ex) {
              Logger.warn("Invalid contact field: '" + listJson.get(i) + "'");
            }
          }
          if (listJson.length() == contactFields.size()) {
            this.contactFields = contactFields;
          }
        }

        // Custom fields
        listJson = json.optJSONArray("custom_fields");
        if (listJson != null) {
          // Entries lacking id or label are skipped silently and mandatory is true for any
          // non-zero integer; an entry that is not a JSON object throws and ends parsing.
          for (int i = 0; i < listJson.length(); i++) {
            JSONObject fieldJson = listJson.getJSONObject(i);
            String id = JsonUtils.getStringOrNull(fieldJson, "id");
            String label = JsonUtils.getStringOrNull(fieldJson, "label");
            boolean mandatory = 0 != fieldJson.optInt("mandatory", 0);
            if ((id != null) && (label != null)) {
              CustomField field = new CustomField(id, label, mandatory);
              customFields.add(field);
            }
          }
        }

        // Params for post
        if (json.has("post")) {
          JSONObject postJson = json.getJSONObject("post");
          postUrl = JsonUtils.getStringOrNull(postJson, "url");

          if (postJson.has("params")) {
            if (postParams == null) {
              postParams = new TreeMap<String, String>();
            }
            else {
              postParams.clear();
            }

            // Keys end up sorted by the TreeMap and each value is stored in its toString form, so
            // a number 5 becomes "5". postParams stays null when post has no params.
            postParams = new TreeMap<String, String>();
            JSONObject paramsJson = postJson.getJSONObject("params");
            Iterator<?> names = paramsJson.keys();

            while (names.hasNext()) {
              String name = names.next().toString();
              String value = paramsJson.get(name).toString();
              postParams.put(name, value);
            }
          }
        }

        // Validations
        if (json.has("validations")) {
          if (validations == null) {
            validations = new TreeMap<String, String>();
          }
          else {
            validations.clear();
          }

          validations = new TreeMap<String, String>();
          // Built like the post params: sorted keys, with values converted to strings.
          JSONObject validationsJson = json.getJSONObject("validations");
          Iterator<?> names = validationsJson.keys();

          while (names.hasNext()) {
            String name = names.next().toString();
            String value = validationsJson.get(name).toString();
            validations.put(name, value);
          }
        }
      }
      catch (Exception e) {
        Logger.warn("Plugin " + this.getPluginId() + " could not parse send message parameters: " + getParams(), e);
      }
    }
  }
}
