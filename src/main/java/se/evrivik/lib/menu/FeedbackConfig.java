/*
 * Holds the feedback settings as one eagerly created SettingGroup of nine settings (feedback
 * method, six contact fields, notification ringtone and vibrate flag) and builds the screen that
 * edits them. SettingsViewModel keeps editable copies: loadFrom fills them from a config, and
 * saveTo and restoreFrom move them through a Bundle under fixed keys. FeedbackPreferences builds
 * the views in bindView, which must run before validateAndSave or refreshRingtone, since those
 * read the holders it creates. validateAndSave first collects contact-field problems and, if there
 * are any, shows ValidationDialogFragment and writes nothing; otherwise it copies each bound
 * holder's value into the target config.
 */
package se.evrivik.lib.menu;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.AndroidViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import app.log.Logger;
import se.evrivik.lib.mfr.setting.BooleanSetting;
import se.evrivik.lib.mfr.setting.ChoiceSetting;
import se.evrivik.lib.mfr.setting.PopupSettingView;
import se.evrivik.lib.mfr.setting.Setting;
import se.evrivik.lib.mfr.setting.SettingGroup;
import se.evrivik.lib.mfr.setting.SettingListener;
import se.evrivik.lib.mfr.setting.TextSetting;

public class FeedbackConfig extends SettingGroup {
  /**
   * Serves both as the ringtone setting's default value and as the first ringtone choice in
   * loadRingtones, so a fresh config selects that entry.
   */
  private static final String defaultRingtoneUri = Settings.System.DEFAULT_NOTIFICATION_URI.toString();
  /**
   * Used with matches(), so the whole text must fit: a local part, @, a domain, and a final dot
   * followed by at least two letters; text with a one-letter final suffix or with no dot after the
   * @ is rejected.
   */
  private static final Pattern emailPattern = Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
  /**
   * Whole-text match of digits, spaces, plus signs and hyphens, at least one character long; "+12
   * 345-678" passes, while parentheses or letters fail.
   */
  private static final Pattern phonePattern = Pattern.compile("[-0-9+ ]+");
  
  /**
   * Created eagerly when the class loads; the private constructor keeps this the only instance.
   */
  private static final FeedbackConfig instance = new FeedbackConfig();
  
  public static FeedbackConfig getInstance() { return instance; }
  
  public final ChoiceSetting feedbackType = new ChoiceSetting(
      "feedbackType", "NONE");

  public final TextSetting contactName = new TextSetting(
      "contactName", "");
  public final TextSetting contactEmail = new TextSetting(
      "contactEmail", "");
  public final TextSetting contactPhone = new TextSetting(
      "contactPhone", "");
  public final TextSetting contactAddress = new TextSetting(
      "contactAddress", "");
  public final TextSetting contactZipCode = new TextSetting(
      "contactZipCode", "");
  public final TextSetting contactCity = new TextSetting(
      "contactCity", "");

  public final ChoiceSetting notificationRingtone = new ChoiceSetting(
      "notificationRingtone", defaultRingtoneUri);
  public final BooleanSetting notificationVibrate = new BooleanSetting(
      "notificationVibrate", false);

  /**
   * Must stay below the fields it lists: instance initializers run in textual order, so a setting
   * declared later would not yet be assigned here.
   */
  private final Setting[] allSettings = new Setting[]{
      feedbackType, contactName, contactEmail, contactPhone, contactAddress, contactZipCode, contactCity,
      notificationRingtone, notificationVibrate};
  
  private FeedbackConfig() {
    super();
  }
  
  @Override
  protected Setting[] getSettings() {
    return allSettings;
  }
  
  /**
   * Holds the editable, screen-side copies of every setting; each text store is paired with the
   * label string and keyboard input type its field uses.
   */
  public static class SettingsViewModel extends AndroidViewModel {
    protected final ChoiceSetting.ChoiceModel feedbackTypeStore;
    protected final TextSetting.TextModel contactNameStore;
    protected final TextSetting.TextModel contactEmailStore;
    protected final TextSetting.TextModel contactPhoneStore;
    protected final TextSetting.TextModel contactAddressStore;
    protected final TextSetting.TextModel contactZipCodeStore;
    protected final TextSetting.TextModel contactCityStore;

    protected final ChoiceSetting.ChoiceModel ringtoneStore;
    protected final BooleanSetting.BooleanViewModel vibrateStore;
    
    public SettingsViewModel(Application application) {
      super(application);
      feedbackTypeStore = new ChoiceSetting.ChoiceModel(application);
      contactNameStore = new TextSetting.TextModel(application, StringIds.FEEDBACK_CONTACT_NAME,
          (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS));
      contactEmailStore = new TextSetting.TextModel(application, StringIds.FEEDBACK_CONTACT_EMAIL,
          (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS));
      contactPhoneStore = new TextSetting.TextModel(application, StringIds.FEEDBACK_CONTACT_PHONE,
          (InputType.TYPE_CLASS_PHONE));
      contactAddressStore = new TextSetting.TextModel(application, StringIds.FEEDBACK_CONTACT_ADDRESS,
          (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS | InputType.TYPE_TEXT_FLAG_CAP_WORDS));
      // TYPE_CLASS_NUMBER brings up a digits-only keyboard for the zip code, whereas the phone
      // store uses the phone keypad class.
      contactZipCodeStore = new TextSetting.TextModel(application, StringIds.FEEDBACK_CONTACT_ZIP_CODE,
          (InputType.TYPE_CLASS_NUMBER));
      contactCityStore = new TextSetting.TextModel(application, StringIds.FEEDBACK_CONTACT_CITY,
          (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS | InputType.TYPE_TEXT_FLAG_CAP_WORDS));
      ringtoneStore = new ChoiceSetting.ChoiceModel(application);
      vibrateStore = new BooleanSetting.BooleanViewModel(application, 
          StringIds.FEEDBACK_VIBRATE_SUMMARY);
    }

    /**
     * Overwrites all nine stores with the config's current values, which replaces any edits the
     * stores held.
     */
    public void loadFrom(FeedbackConfig config) {
      feedbackTypeStore.setValue(config.feedbackType.getValue());
      contactNameStore.setValue(config.contactName.getValue());
      contactEmailStore.setValue(config.contactEmail.getValue());
      contactPhoneStore.setValue(config.contactPhone.getValue());
      contactAddressStore.setValue(config.contactAddress.getValue());
      contactZipCodeStore.setValue(config.contactZipCode.getValue());
      contactCityStore.setValue(config.contactCity.getValue());
      ringtoneStore.setValue(config.notificationRingtone.getValue());
      vibrateStore.setValue(config.notificationVibrate.getValue());
    }

    /**
     * Each key written here must match the key read in restoreFrom; choice and boolean stores use
     * save, while text stores use saveState.
     */
    public void saveTo(Bundle savedInstanceState) {
      feedbackTypeStore.save(savedInstanceState, "feedbackType");
      contactNameStore.saveState(savedInstanceState, "contactName");
      contactEmailStore.saveState(savedInstanceState, "contactEmail");
      contactPhoneStore.saveState(savedInstanceState, "contactPhone");
      contactAddressStore.saveState(savedInstanceState, "contactAddress");
      contactZipCodeStore.saveState(savedInstanceState, "contactZipCode");
      contactCityStore.saveState(savedInstanceState, "contactCity");
      ringtoneStore.save(savedInstanceState, "notificationRingtone");
      vibrateStore.save(savedInstanceState, "notificationVibrate");
    }

    /**
     * Mirrors saveTo with the same keys, so each store read back from a Bundle written by saveTo
     * gets the value it held.
     */
    public void restoreFrom(Bundle savedInstanceState) {
      feedbackTypeStore.restore(savedInstanceState, "feedbackType");
      contactNameStore.restoreState(savedInstanceState, "contactName");
      contactEmailStore.restoreState(savedInstanceState, "contactEmail");
      contactPhoneStore.restoreState(savedInstanceState, "contactPhone");
      contactAddressStore.restoreState(savedInstanceState, "contactAddress");
      contactZipCodeStore.restoreState(savedInstanceState, "contactZipCode");
      contactCityStore.restoreState(savedInstanceState, "contactCity");
      ringtoneStore.restore(savedInstanceState, "notificationRingtone");
      vibrateStore.restore(savedInstanceState, "notificationVibrate");
    }
  }

  /**
   * Builds and reads the feedback settings views; T lets subclasses use a view model that extends
   * SettingsViewModel. Holder fields stay null until bindView creates them, and each section is
   * built only when its flag is set.
   */
  protected static class FeedbackPreferences<T extends SettingsViewModel> implements SettingListener {
    private final FragmentActivity context;
    private String[] feedbackTypes;
    private Map<String, String> feedbackTypeLabels;
    private boolean contactEnabled;
    private boolean ringtoneEnabled;
    /**
     * Computed once in the constructor; decides whether the vibrate switch is created and whether
     * it is saved.
     */
    private boolean hasVibrator;
    /**
     * False for a null or empty array, which hides the whole feedback-type section.
     */
    private boolean hasFeedbackTypes;

    protected ChoiceSetting.RadioGroupHolder feedbackTypeSelector;
    protected TextSetting.TextHolder nameField;
    protected TextSetting.TextHolder emailField;
    protected TextSetting.TextHolder phoneField;
    protected TextSetting.TextHolder addressField;
    protected TextSetting.TextHolder zipCodeField;
    protected TextSetting.TextHolder cityField;
    
    protected ChoiceSetting.RadioGroupHolder ringtoneSelector;
    protected BooleanSetting.BooleanSettingView vibrateSwitch;
    /**
     * Created only on the pre-Oreo ringtone path, together with ringtoneSelector, so it is
     * non-null whenever ringtoneSelector is.
     */
    private PopupSettingView ringtoneHelper;
    
    public FeedbackPreferences(
        FragmentActivity context,  
        String[] feedbackTypes,
        Map<String, String> feedbackTypeLabels,
        boolean contactEnabled,
        boolean ringtoneEnabled
    ) {
      this.context = context;
      this.feedbackTypes = feedbackTypes;
      this.feedbackTypeLabels = feedbackTypeLabels;
      this.contactEnabled = contactEnabled;
      this.ringtoneEnabled = ringtoneEnabled;
      
      hasVibrator = hasVibrator();
      hasFeedbackTypes = feedbackTypes != null && feedbackTypes.length > 0;
    }
    
    /**
     * Does nothing until bindView has taken the pre-Oreo ringtone path; after that it rewrites the
     * summary for the current selection.
     */
    public void refreshRingtone() {
      if (ringtoneSelector != null) {
        showRingtoneSummary();
      }
    }
    
    /**
     * Hook for releasing resources and listeners; does nothing here.
     */
    public void clearListeners() {
    }

    /**
     * A missing vibrator service counts as no vibrator.
     */
    private boolean hasVibrator() {
      Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
      return v != null && v.hasVibrator();
    }
    
    /**
     * Builds three sections in a fixed order (feedback type, contact, notification), hiding each
     * one whose flag is off, and then calls populateCustomFields so subclass code runs after the
     * standard views exist.
     */
    public void bindView(FeedbackConfig config, T settingsModel, View view, LayoutInflater inflater) {
      LinearLayout content = view.findViewById(ViewIds.FB_FEEDBACK_GROUP);

      if (hasFeedbackTypes) {
        // Clears earlier items so a second bind does not add the choices twice; items are then
        // added in the order of the feedbackTypes array.
        settingsModel.feedbackTypeStore.clear();
        for (String value : feedbackTypes) {
          String label = null;
          // A label from the map wins; a null map or a missing key falls back to the built-in
          // string for that method.
          if (feedbackTypeLabels != null) {
            label = feedbackTypeLabels.get(value);
          }

          if (FeedbackMethod.NONE.getValue().equals(value)) {
            if (label == null) {
              label = context.getString(StringIds.FEEDBACK_TYPE_NONE);
            }
            settingsModel.feedbackTypeStore.addItem(FeedbackMethod.NONE.getValue(), label);
          } else if (FeedbackMethod.EMAIL.getValue().equals(value)) {
            if (label == null) {
              label = context.getString(StringIds.FEEDBACK_TYPE_EMAIL);
            }
            settingsModel.feedbackTypeStore.addItem(FeedbackMethod.EMAIL.getValue(), label);
          } else if (FeedbackMethod.PHONE.getValue().equals(value)) {
            if (label == null) {
              label = context.getString(StringIds.FEEDBACK_TYPE_PHONE);
            }
            settingsModel.feedbackTypeStore.addItem(FeedbackMethod.PHONE.getValue(), label);
          } else if (FeedbackMethod.MAIL.getValue().equals(value)) {
            if (label == null) {
              label = context.getString(StringIds.FEEDBACK_TYPE_MAIL);
            }
            settingsModel.feedbackTypeStore.addItem(FeedbackMethod.MAIL.getValue(), label);
          } else {
            // Unrecognised values are logged and skipped, so they never become choices; matching
            // is exact, so "email" is skipped while "EMAIL" is kept.
            Logger.warn("Unknown feedback type: " + value);
          }
        }
        feedbackTypeSelector = config.feedbackType.createView(
            settingsModel.feedbackTypeStore,
            inflater,
            content
        );

        TextView summary = view.findViewById(ViewIds.FB_FEEDBACK_TITLE);
        if (summary != null) {
          summary.setText(getFeedbackTitle());
        }
      } else {
        View title = view.findViewById(ViewIds.FB_FEEDBACK_TITLE);
        if (title != null) {
          title.setVisibility(View.GONE);
        }
        if (content != null) {
          content.setVisibility(View.GONE);
        }
      }
      
      if (contactEnabled) {
        bindContactFields(config, settingsModel, view, inflater);

      } else {
        // The layout must contain the contact title and group views here, because they are used
        // without a null check.
        View content2 = view.findViewById(ViewIds.FB_NAME_GROUP);
        view.findViewById(ViewIds.FB_CONTACT_TITLE).setVisibility(View.GONE);
        content2.setVisibility(View.GONE);
        View divider = view.findViewById(ViewIds.FB_CONTACT_DIVIDER);
        if (divider != null) {
          divider.setVisibility(View.GONE);
        }
      }

      content = view.findViewById(ViewIds.FB_NOTIFICATION_GROUP);
      View message = view.findViewById(ViewIds.FB_MESSAGE_TITLE);
      if (ringtoneEnabled) {
        // On Android 8.0 and later the ringtone and vibrate views are hidden, and tapping the
        // message title opens the system notification settings instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          // Oreo has channel specifications
          content.setVisibility(View.GONE);

          message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              NotificationManager m = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
              List<NotificationChannel> channels = m.getNotificationChannels();

              Intent intent = new Intent();
              // With exactly one channel the intent opens that channel's page directly; with zero
              // or several channels it opens the app-wide notification page.
              if (channels.size() == 1) {
                intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channels.get(0).getId());
              } else {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
              }
              context.startActivity(intent);
            }
          });
        } else {
          // Pre-oreo, referencing a RingtoneManager can be used
          message.setVisibility(View.GONE);
          // This path also registers this object as the listener, so onChanged refreshes the
          // summary when the user picks a ringtone.
          ringtoneSelector = new ChoiceSetting.RadioGroupHolder(settingsModel.ringtoneStore);
          ringtoneSelector.setListener(this);
          loadRingtones();
          ringtoneSelector.matchesValue(defaultRingtoneUri);
          ringtoneHelper = new PopupSettingView();
          ringtoneHelper.attach(inflater, content, ringtoneSelector);
          // The vibrate switch exists only on devices with a vibrator; validateAndSave checks the
          // same flag before reading it.
          if (hasVibrator) {
            SettingGroup.addItemView(inflater, content);
            vibrateSwitch = config.notificationVibrate.createView(
                settingsModel.vibrateStore, inflater, content);
          }
        }
      } else {
        View divider = view.findViewById(ViewIds.FB_NOTIFICATION_DIVIDER);
        if (divider != null) {
          divider.setVisibility(View.GONE);
        }
        if (content != null) {
          content.setVisibility(View.GONE);
        }
        if (message != null) {
          message.setVisibility(View.GONE);
        }
      }
      // Runs last, so subclass fields come after all the standard sections.
      populateCustomFields(config, settingsModel, view, inflater);
    }

    /**
     * Hook for subclasses that add their own fields to the layout; does nothing here.
     */
    protected void populateCustomFields(FeedbackConfig config, T settingsModel, View view, LayoutInflater inflater) {
    }

    @Override
    public void onChanged(Setting.SettingView field) {
      // Reacts only to the ringtone selector; other setting views that report changes are ignored.
      if (field == ringtoneSelector && ringtoneSelector != null) { 
        showRingtoneSummary();
      }
    }

    /**
     * Every field is enabled here; an override that returns false makes createField return null,
     * which also skips that field in validation and saving.
     */
    protected boolean isFieldEnabled(ContactField field) {
      return true;
    }

    /**
     * Calls SettingGroup.addItemView before every enabled field except the first, so with NAME
     * disabled the EMAIL field comes first and gets no leading item view.
     */
    private TextSetting.TextHolder createField(ContactField field, TextSetting configField,
        TextSetting.TextModel store, LayoutInflater inflater, LinearLayout content, boolean hasPrevious) {
      if (isFieldEnabled(field)) {
        if (hasPrevious) {
          SettingGroup.addItemView(inflater, content);
        }
        return configField.createView(
            store,
            inflater,
            content);
      } else {
        return null;
      }
    }
    
    /**
     * The returned value is passed as the active flag to each check method; here every field
     * reports true.
     */
    protected boolean isFieldVisible(ContactField field) {
      return true;
    }
    
    protected void bindContactFields(FeedbackConfig config, T settingsModel, View view, LayoutInflater inflater) {
      LinearLayout content =  view.findViewById(ViewIds.FB_NAME_GROUP);

      // Tracks whether any earlier field was created, so createField knows when to add the leading
      // item view; CITY is last, so its result is not recorded.
      boolean hasContactField = false;
      nameField = createField(ContactField.NAME, config.contactName, settingsModel.contactNameStore,
          inflater, content, hasContactField);
      hasContactField = hasContactField || nameField != null;
      emailField = createField(ContactField.EMAIL, config.contactEmail, settingsModel.contactEmailStore,
          inflater, content, hasContactField);
      hasContactField = hasContactField || emailField != null;
      phoneField = createField(ContactField.PHONE, config.contactPhone, settingsModel.contactPhoneStore,
          inflater, content, hasContactField);
      hasContactField = hasContactField || phoneField != null;
      addressField = createField(ContactField.ADDRESS, config.contactAddress, settingsModel.contactAddressStore,
          inflater, content, hasContactField);
      hasContactField = hasContactField || addressField != null;
      zipCodeField = createField(ContactField.ZIPCODE, config.contactZipCode, settingsModel.contactZipCodeStore,
          inflater, content, hasContactField);
      hasContactField = hasContactField || zipCodeField != null;
      cityField = createField(ContactField.CITY, config.contactCity, settingsModel.contactCityStore,
          inflater, content, hasContactField);
    }
    
    /**
     * Overridable title for the feedback-type section, applied only when that section is shown.
     */
    protected String getFeedbackTitle() {
      return context.getString(StringIds.FEEDBACK);
    }
    
    /**
     * Returns false and leaves newValue untouched when any problem is found; otherwise it copies
     * values from the holders bindView created and returns true. Fields whose holder is null keep
     * whatever value newValue already had.
     */
    public boolean validateAndSave(FeedbackConfig newValue) {
      ArrayList<String> problems = new ArrayList<>();

      collectValidationProblems(problems);
      if (!problems.isEmpty()) {
        ValidationDialogFragment dialog = new ValidationDialogFragment();
        Bundle args = new Bundle();
        // This key must match the one ValidationDialogFragment reads in buildMessage.
        args.putStringArrayList("se.evrivik.lib.mfr.SettingsFragment.validationProblems",
            problems);
        dialog.setArguments(args);
        dialog.show(
            context.getSupportFragmentManager(), "AppSettingsValidationProblem");
        return false;
      }

      if (hasFeedbackTypes) {
        newValue.feedbackType.setValue(
            feedbackTypeSelector.getValue());
      }
      if (contactEnabled) {
        if (nameField != null) {
          newValue.contactName.setValue(nameField.getText());
        }
        if (emailField != null) {
          newValue.contactEmail.setValue(emailField.getText());
        }
        if (phoneField != null) {
          newValue.contactPhone.setValue(phoneField.getText());
        }
        if (addressField != null) {
          newValue.contactAddress.setValue(addressField.getText());
        }
        if (zipCodeField != null) {
          newValue.contactZipCode.setValue(zipCodeField.getText());
        }
        if (cityField != null) {
          newValue.contactCity.setValue(cityField.getText());
        }
      }
      // ringtoneSelector is set only on the pre-Oreo path, so on newer systems neither the
      // ringtone nor the vibrate flag is written.
      if (ringtoneEnabled && ringtoneSelector != null) {
        newValue.notificationRingtone.setValue(ringtoneSelector.getValue());
        if (hasVibrator) {
          newValue.notificationVibrate.setValue(vibrateSwitch.isChecked());
        }
      }
      return true;
    }

    /**
     * Each check adds at most one message, and it returns at once when its holder is null, which
     * means the field was not created.
     */
    protected void checkName(ArrayList<String> problems, boolean active) {
      if (nameField == null) { return; }

      if (!active) {
        if (nameField.isEmpty()) {
          problems.add(context.getString(StringIds.FEEDBACK_NAME_MISSING));
        }
      }
    }

    /**
     * When active is true an empty field passes; otherwise the whole text must match emailPattern.
     */
    protected void checkEmail(ArrayList<String> problems, boolean active) {
      if (emailField == null) { return; }

      if (active) {
        if (emailField.isEmpty()) {
          // Empty is allowed
          return;
        }
      }

      if (!emailPattern.matcher(emailField.getText()).matches()) {
        problems.add(context.getString(StringIds.FEEDBACK_EMAIL_INVALID));
      }
    }

    /**
     * Same flow as checkEmail, but the text is matched against phonePattern.
     */
    protected void checkPhone(ArrayList<String> problems, boolean active) {
      if (phoneField == null) { return; }

      if (active) {
        if (phoneField.isEmpty()) {
          // Empty is allowed
          return;
        }
      }

      if (!phonePattern.matcher(phoneField.getText()).matches()) {
        problems.add(context.getString(StringIds.FEEDBACK_PHONE_INVALID));
      }
    }

    protected void checkAddress(ArrayList<String> problems, boolean active) {
      if (addressField == null) { return; }

      if (!active) {
        if (addressField.isEmpty()) {
          problems.add(context.getString(StringIds.FEEDBACK_ADDRESS_MISSING));
        }
      }
    }

    protected void checkZipCode(ArrayList<String> problems, boolean active) {
      if (zipCodeField == null) { return; }

      if (!active) {
        if (zipCodeField.isEmpty()) {
          problems.add(context.getString(StringIds.FEEDBACK_ZIP_CODE_MISSING));
        }
      }
    }

    protected void checkCity(ArrayList<String> problems, boolean active) {
      if (cityField == null) { return; }

      if (!active) {
        if (cityField.isEmpty()) {
          problems.add(context.getString(StringIds.FEEDBACK_CITY_MISSING));
        }
      }
    }

    /**
     * Gathers the per-field messages into a separate list and wraps them in one combined message
     * chosen by their count, so problems gets at most one entry; nothing is checked when contact
     * fields are off.
     */
    protected void collectValidationProblems(ArrayList<String> problems) {
      if (!contactEnabled) {
        return;
      }
      
      ArrayList<String> variables = new ArrayList<>();
      int stringId = -1;

      checkName(variables, isFieldVisible(ContactField.NAME));
      checkEmail(variables, isFieldVisible(ContactField.EMAIL));
      checkPhone(variables, isFieldVisible(ContactField.PHONE));
      checkAddress(variables, isFieldVisible(ContactField.ADDRESS));
      checkZipCode(variables, isFieldVisible(ContactField.ZIPCODE));
      checkCity(variables, isFieldVisible(ContactField.CITY));


      // A count above six cannot occur, since six checks each add at most one message; zero leaves
      // stringId at -1 and adds nothing.
      switch (variables.size()) {
        case 1:
          stringId = StringIds.FEEDBACK_CONTACT_MISSING_1; break;
        case 2:
          stringId = StringIds.FEEDBACK_CONTACT_MISSING_2; break;
        case 3:
          stringId = StringIds.FEEDBACK_CONTACT_MISSING_3; break;
        case 4:
          stringId = StringIds.FEEDBACK_CONTACT_MISSING_4; break;
        case 5:
          stringId = StringIds.FEEDBACK_CONTACT_MISSING_5; break;
        case 6:
          stringId = StringIds.FEEDBACK_CONTACT_MISSING_6; break;
      }

      // stringId is set only for one to six messages, so after five nulls are added the list holds
      // at least six entries; for example, two messages become seven entries, so get(0) and get(1)
      // hold the messages and get(2) to get(5) pass null.
      if (stringId != -1) {
        // Pad so that all six format arguments exist
        for (int i = 0; i < 5; ++i) {
          variables.add(null);
        }

        String message = context.getString(
            stringId,
            variables.get(0),
            variables.get(1),
            variables.get(2),
            variables.get(3),
            variables.get(4),
            variables.get(5));
        problems.add(message);
      }
    }
    
    /**
     * Loads the available notification ringtones.
     */
    private void loadRingtones() {
      // Rebuilds the list from scratch with two fixed entries first, the system default URI and an
      // empty string for silence, followed by each notification sound.
      ringtoneSelector.clear();
      ringtoneSelector.addItem(defaultRingtoneUri,
          context.getString(StringIds.DEFAULT_RINGTONE));
      ringtoneSelector.addItem("",
          context.getString(StringIds.SILENT_RINGTONE));
      
      RingtoneManager rm = new RingtoneManager(context);
      rm.setType(RingtoneManager.TYPE_NOTIFICATION);
      Cursor cursor = rm.getCursor();

      while (cursor.moveToNext()) {
        String id = cursor.getString(RingtoneManager.ID_COLUMN_INDEX);
        String uri = cursor.getString(RingtoneManager.URI_COLUMN_INDEX);
        String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);

        // Each item's value is the cursor's base URI with the row id appended as a path segment.
        Uri ringtoneUri = Uri.withAppendedPath(Uri.parse(uri), id);
        ringtoneSelector.addItem(ringtoneUri.toString(), title);
      }
      cursor.deactivate();
    }
    
    /**
     * Needs both ringtoneSelector and ringtoneHelper from bindView; the chosen item's label is
     * formatted into the SELECTED_RINGTONE string.
     */
    private void showRingtoneSummary() {
      String uri = ringtoneSelector.getValue();
      String title = ringtoneSelector.getLabel(uri);
      ringtoneHelper.setText(
          context.getString(StringIds.SELECTED_RINGTONE, title));
    }
    
    /**
     * Rebuilds its message from the fragment arguments, so the list it shows comes only from what
     * validateAndSave put there.
     */
    public static class ValidationDialogFragment extends DialogFragment {
     
      /**
       * Joins the problems with newline separators and puts none before the first.
       */
      private String buildMessage() {
        StringBuilder builder = new StringBuilder();
        for (String str : getArguments().getStringArrayList("se.evrivik.lib.mfr.SettingsFragment.validationProblems")) {
          if (builder.length() > 0) { builder.append("\n"); }
          builder.append(str);
        }
        return builder.toString();
      }
      
      @Override
      public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setTitle(StringIds.VALIDATION_TITLE)
            .setMessage(buildMessage())
            .setPositiveButton(
                StringIds.OK, null)
            .create();
        return dialog;
      }
    }
  }
  
  /**
   * Fixes the view model type to SettingsViewModel and passes the constructor arguments through
   * unchanged.
   */
  public static class SettingsPresenter extends FeedbackPreferences<SettingsViewModel> {
    public SettingsPresenter(
        FragmentActivity context,
        String[] feedbackTypes,
        Map<String, String> feedbackTypeLabels,
        boolean contactEnabled,
        boolean ringtoneEnabled) {
      super(context, feedbackTypes, feedbackTypeLabels, contactEnabled, ringtoneEnabled);
    }
  }

  public enum ContactField {
    NAME, EMAIL, PHONE, ADDRESS, ZIPCODE, CITY;

    /**
     * Matches enum names ignoring case, so "email" gives EMAIL; anything else, null included,
     * throws IllegalArgumentException.
     */
    public static ContactField parse(String str) {
      for (ContactField value : values()) {
        if (value.name().equalsIgnoreCase(str)) {
          return value;
        }
      }
      throw new IllegalArgumentException("Unknown contact field: " + str);
    }
  }

  public enum FeedbackMethod {
    NONE, EMAIL, PHONE, MAIL;

    /**
     * Returns the text stored for each method, which equals the constant's name; bindView compares
     * the configured strings against it exactly.
     */
    public String getValue() {
      switch (this) {
        case NONE:
          return "NONE";
        case EMAIL:
          return "EMAIL";
        case PHONE:
          return "PHONE";
        case MAIL:
          return "MAIL";
      }
      return null;
    }

    /**
     * Same case-insensitive lookup as ContactField.parse, and it throws on unknown or null input.
     */
    public static FeedbackMethod parse(String str) {
      for (FeedbackMethod value : values()) {
        if (value.name().equalsIgnoreCase(str)) {
          return value;
        }
      }
      throw new IllegalArgumentException("Unknown feedback method: " + str);
    }
  }
}
