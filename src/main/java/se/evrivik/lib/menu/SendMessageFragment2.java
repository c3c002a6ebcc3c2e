package se.evrivik.lib.menu;

import android.app.Application;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import se.evrivik.lib.mfr.plugin.SendMessagePlugin;
import se.evrivik.lib.mfr.setting.TextSetting;

/**
 * Lets the user send a message with contact details and any custom fields of the plugin.
 */
public class SendMessageFragment2 extends PluginFragmentBase<SendMessagePlugin> {
    /**
     * The view model holding the user interface state.
     */
    private SendMessageViewModel viewModel;

    /**
     * The adapter.
     */
    private SendMessageSectionAdapter adapter;

    /**
     * A flag that is true if a message was sent. This flag is passed to the plugin when the
     * fragment is destroyed.
     */
    private boolean sent;

    /**
     * Convert a map keyed by feedback method to one keyed by the method key.
     *
     * @param fromMap labels keyed by feedback method
     */
    private static Map<String, String> toStringMap(final Map<FeedbackConfig.FeedbackMethod, String> fromMap) {
        final Map<String, String> toMap = new HashMap<>();
        // A null map gives an empty map; when two methods share a key, the last one wins.
        if (fromMap != null) {
            for (Map.Entry<FeedbackConfig.FeedbackMethod, String> next : fromMap.entrySet())
                toMap.put(next.getKey().getValue(), next.getValue());
        }
        return toMap;
    }

    /**
     * Convert feedback methods to their keys.
     *
     * @param fromCollection feedback methods
     */
    private static String[] toKeyArray(Collection<FeedbackConfig.FeedbackMethod> fromCollection) {
        String[] array = new String[fromCollection.size()];
        int i = 0;
        for (FeedbackConfig.FeedbackMethod next : fromCollection)
            array[i++] = next.getValue();
        return array;
    }

    /**
     * Load any custom fields.
     */
    private void notifyCustomFieldsLoaded() {
        PrefixedPreferences prefs = MfrApplication.getInstance().getPreferences();
        for (CustomField next : viewModel.customFields)
            next.getSetting().load(prefs);
    }

    /**
     * Save any custom fields.
     */
    private void notifyCustomFieldsSent() {
        PrefixedPreferences prefs = MfrApplication.getInstance().getPreferences();
        for (CustomField next : viewModel.customFields)
            next.getSetting().save(prefs);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View result;

        result = inflater.inflate(LayoutIds.SEND_MESSAGE, container, false);

        // Needs the adapter from onCreate; if onCreate left early because there was no plugin, the adapter is
        // still null here.
        adapter.bindView(FeedbackConfig.getInstance(), viewModel, result, inflater);

        result.findViewById(ViewIds.SEND_BUTTON).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        return result;
    }

    @Override
    public void onDestroy() {
        SendMessagePlugin plugin = this.getPlugin();
        // Sends the sent flag to the plugin once, when the fragment is destroyed, so a message
        // that was never sent still reports false.
        if (plugin != null)
            plugin.booleanNotifier.setChange(sent);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        viewModel.saveTo(outState);
    }

    /**
     * Validate and send the message.
     */
    public void sendMessage() {
        final FeedbackConfig feedback;

        feedback = FeedbackConfig.getInstance();
        if (adapter.validateAndSave(feedback)) {
            // Custom field values are saved only after a validated send, so an abandoned form
            // keeps the last sent values.
            feedback.saveAll(getActivity().getApplicationContext());
            notifyCustomFieldsSent();
            sent = true;
            exitFragment();
        }
    }

    /*
     * Init the adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SendMessagePlugin plugin = getPlugin();
        if (plugin == null) {
            exitFragment();
            return;
        }

        MfrApplication app = MfrApplication.getInstance();

        ViewModelProvider.AndroidViewModelFactory factory = new ViewModelProvider.AndroidViewModelFactory(app);
        // Scoped to this fragment, so the view model outlives configuration changes and can keep
        // its custom field models.
        viewModel = new ViewModelProvider(this, factory).get(SendMessageViewModel.class);

        // Must come before bind or restoreState, since both go through the models created here.
        viewModel.setCustomFields(plugin.getCustomFields());

        if (savedInstanceState == null) {
            FeedbackConfig feedback = FeedbackConfig.getInstance();
            feedback.loadAll(app);
            // The values are loaded before bind, because bind copies each setting's value into its
            // model.
            notifyCustomFieldsLoaded();
            viewModel.loadFrom(feedback);
            PrefixedPreferences appPrefs = app.getPreferences();
            // The plugin default is used when feedback is wanted every time, when nothing is
            // stored, or when the stored method is not offered by this plugin.
            if (plugin.isFeedbackEveryTime() ||
                    !feedback.feedbackType.hasValue(appPrefs) ||
                    !plugin.getFeedbackMethods().containsKey(FeedbackConfig.FeedbackMethod.parse(feedback.feedbackType.getValue()))) {
                // select from  plugin props
                viewModel.feedbackTypeStore.setValue(plugin.getDefaultFeedbackMethod().getValue());
            }
        } else {
            viewModel.restoreFrom(savedInstanceState);
        }

        adapter = new SendMessageSectionAdapter(
                getActivity(),
                viewModel,
                plugin.getValidations(),
                plugin.getFeedbackMethods(),
                plugin.getFeedbackLabels(),
                plugin.getFeedbackHeader(),
                plugin.getContactFields());
    }

    /**
     * The view model used to bind properties  to the feedback fragments user interface.
     */
    public static class SendMessageViewModel extends FeedbackConfig.SettingsViewModel {
        /**
         * List of the custom fields.
         */
        private ArrayList<CustomField> customFields;
        /**
         * A map holding the custom fields settings  keyed by thier custom field key.
         */
        private final HashMap<String, TextSetting.TextModel> settingsByKey = new HashMap<>();

        public SendMessageViewModel(final Application application) {
            super(application);
        }

        @Override
        public void loadFrom(final FeedbackConfig feedback) {
            super.loadFrom(feedback);

            for (CustomField customField : customFields) {
                TextSetting.TextModel settingModel = getSettings(customField);
                if (settingModel != null)
                    settingModel.setValue(customField.getSetting().getValue());
            }
        }

        @Override
        public void restoreFrom(final Bundle savedInstanceState) {
            super.restoreFrom(savedInstanceState);
            for (Map.Entry<String, TextSetting.TextModel> next : settingsByKey.entrySet())
                next.getValue().restoreState(savedInstanceState, "se.evrivik.lib.sendmessage.SendMessageSettingsViewModel.CustomField." + next.getKey());
        }

        @Override
        public void saveTo(final Bundle outState) {
            super.saveTo(outState);
            for (Map.Entry<String, TextSetting.TextModel> next : settingsByKey.entrySet())
                next.getValue().saveState(outState, "se.evrivik.lib.sendmessage.SendMessageSettingsViewModel.CustomField." + next.getKey());
        }

        /**
         * Set the custom feedback fields used by this activity
         *
         * @param customFields configuration of the custom feedback fields
         */
        public void setCustomFields(final ArrayList<CustomField> customFields) {
            this.customFields = customFields;
            // A model already in the view model is reused for the same key, so edits made before
            // recreation survive.
            Map<String, TextSetting.TextModel> oldModels = new HashMap<>(settingsByKey);
            settingsByKey.clear();
            for (CustomField next : customFields) {
                // Rescue a potentially persisted model
                TextSetting.TextModel model = oldModels.get(next.getKey());
                if (model == null) {
                    model = new TextSetting.TextModel(
                            getApplication(),
                            next.getLabel(),
                            1);
                }
                settingsByKey.put(next.getKey(), model);
            }
        }

        /**
         * Return the TextModel that binds an application setting to  the user interface.
         *
         * @param field The custom field.
         * @return Return the TextModel that binds an application setting to  the user interface.
         */
        public TextSetting.TextModel getSettings(final CustomField field) {
            return settingsByKey.get(field.getKey());
        }
    }

    /**
     * The adapter used to populate the layout, including the custom fields, and to validate the
     * custom fields.
     */
    private class SendMessageSectionAdapter extends FeedbackConfig.FeedbackPreferences<SendMessageViewModel> {
        /**
         * The header that will be placed at the top of the layout.
         */
        private final String header;

        /**
         * A map linking feedback methods to the set of contact fields that are shown for that
         * method.
         */
        private final Map<FeedbackConfig.FeedbackMethod, EnumSet<FeedbackConfig.ContactField>> contactFieldsByMethod;

        /**
         * The contact fields to show, or null to use the default.
         */
        private final EnumSet<FeedbackConfig.ContactField> contactFields;

        /**
         * Links the ui properties to the View.
         */
        private final SendMessageViewModel viewModel;

        /**
         * Create an adapter for use by the SendMessageFragment2
         *
         * @param activity              The hosting  activity.
         * @param viewModel             The VM holding user interface properties..
         * @param validations           The validations of the plugin.
         * @param contactFieldsByMethod A map linking feedback methods to the set of contact
         *                              fields that are shown for that method.
         * @param labelsByMethod        A map linking FeedbackMethod types to friendly labels.
         * @param header                A label that will be  placed at the top of the layout.
         * @param contactFields         The contact fields to show, or null to use the default.
         */
        public SendMessageSectionAdapter(final FragmentActivity activity,
                                         final SendMessageViewModel viewModel,
                                         final Map<String, String> validations,
                                         final Map<FeedbackConfig.FeedbackMethod, EnumSet<FeedbackConfig.ContactField>> contactFieldsByMethod,
                                         final Map<FeedbackConfig.FeedbackMethod, String> labelsByMethod,
                                         final String header,
                                         final EnumSet<FeedbackConfig.ContactField> contactFields) {
            super(activity,
                    toKeyArray(contactFieldsByMethod.keySet()),
                    toStringMap(labelsByMethod),
                    true,
                    false);
            this.contactFieldsByMethod = contactFieldsByMethod;
            this.header = header;
            this.contactFields = contactFields;
            this.viewModel = viewModel;
        }

        @Override
        protected boolean isFieldVisible(final FeedbackConfig.ContactField field) {
            final FeedbackConfig.FeedbackMethod selectedMethod =
                    FeedbackConfig.FeedbackMethod.parse(feedbackTypeSelector.getValue());
            EnumSet<FeedbackConfig.ContactField> fieldSet = contactFieldsByMethod.get(selectedMethod);
            // Every method that can be selected must have an entry in the map, or fieldSet is null
            // here and this throws.
            return !fieldSet.contains(field);
        }

        @Override
        public boolean validateAndSave(final FeedbackConfig feedback) {
            if (super.validateAndSave(feedback)) {

                // Copy any populated custom field values to the custom setting.
                for (CustomField next : viewModel.customFields) {
                    final TextSetting.TextHolder holder = next.getSettingValue();
                    if (holder != null)
                        next.getSetting().setValue(holder.getText());
                }
                return true;
            }
            return false;
        }

        @Override
        protected void collectValidationProblems(final ArrayList<String> errors) {
            FeedbackConfig.FeedbackMethod selectedMethod =
                    FeedbackConfig.FeedbackMethod.parse(feedbackTypeSelector.getValue());
            if (selectedMethod != FeedbackConfig.FeedbackMethod.NONE) {
                for (CustomField field : viewModel.customFields) {
                    if (field.isEnabled()) {
                        TextSetting.TextHolder holder = field.getSettingValue();
                        if (holder != null) {
                            if (holder.isEmpty()) {
                                errors.add(SendMessageFragment2.this.getString(StringIds.CUSTOM_FIELD_REQUIRED, field.getLabel()));
                                // Reports only the first empty enabled field; a field whose view
                                // was never built is skipped.
                                break;
                            }
                        }
                    }
                }
            }
            // The base checks run only when no custom field error was found, so at most one kind
            // of error is shown at a time.
            if (errors.isEmpty())
                super.collectValidationProblems(errors);
        }

        @Override
        protected String getFeedbackTitle() {
            if (header != null)
                return header;
            return super.getFeedbackTitle();
        }

        @Override
        protected boolean isFieldEnabled(FeedbackConfig.ContactField field) {
            if (contactFields != null)
                return contactFields.contains(field);
            return super.isFieldEnabled(field);
        }

        @Override
        protected void populateCustomFields(FeedbackConfig config,
                                            SendMessageViewModel viewModel,
                                            View view,
                                            LayoutInflater inflater) {

            ViewGroup contentView = view.findViewById(ViewIds.CUSTOM_FIELDS);
            contentView.setVisibility(View.VISIBLE);
            for (CustomField next : viewModel.customFields) {
                LinearLayout rowView = (LinearLayout) inflater.inflate(LayoutIds.CUSTOM_FIELD_ROW, contentView, false);
                LinearLayout widgetView = rowView.findViewById(ViewIds.CUSTOM_FIELD_WIDGET);

                // Set the label of the entry.
                TextView textView = rowView.findViewById(ViewIds.CUSTOM_FIELD_LABEL);
                textView.setText(next.getLabel());

                TextSetting.TextModel settingModel = viewModel.getSettings(next);
                TextSetting.TextHolder holder = next.getSetting().createView(settingModel, inflater, widgetView);
                // The setting's own label is hidden because the row already shows the field label
                // above.
                widgetView.findViewById(ViewIds.SETTING_LABEL).setVisibility(View.GONE);
                // Stores the holder so that submit and addErrors can read what the user typed.
                next.setSettingValue(holder);
                contentView.addView(rowView);
            }

            // Let the base class populate its part of the layout
            super.populateCustomFields(config, viewModel, view, inflater);
        }
    }
}
