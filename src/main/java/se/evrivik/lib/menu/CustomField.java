package se.evrivik.lib.menu;

import se.evrivik.lib.mfr.setting.TextSetting;

/**
 * This class holds or specifying a custom plugin field.
 */
public class CustomField {
    /**
     * The key of the field.
     */
    private String key;

    /**
     * The label of the field.
     */
    private String label;

    /**
     * The application setting used to retain the last value
     */
    private TextSetting setting;

    /**
     * The settings value
     */
    private TextSetting.TextHolder settingValue;

    /**
     * To flag to indicate if the field is enabled.
     */
    private boolean enabled;

    /**
     * Create a new instance.
     *
     * @param key     The fields key.
     * @param label   The fields label.
     * @param enabled True if the field is enabled.
     */
    public CustomField(final String key, final String label, final boolean enabled) {
        this.key = key;
        this.label = label;
        this.enabled = enabled;
        // The stored value is keyed by the field key, so fields that share a key also share their
        // last saved value.
        final String settingKey = "sendmessage_custom_field_" + key;
        // Starts with an empty value; the saved value is read later by calling load on the
        // setting.
        setting = new TextSetting(settingKey, "");
    }

    /**
     * Return the fields key.
     *
     * @return Return the fields key.
     */
    public String getKey() {
        return key;
    }

    /**
     * Return the fields label.
     *
     * @return Return the fields label.
     */
    public String getLabel() {
        return label;
    }

    /**
     * Return the application setting used to retain the last value
     *
     * @return Return the application setting used to retain the last value
     */
    public TextSetting getSetting() {
        return setting;
    }

    /**
     * Return the settings  value
     *
     * @return Return the settings value
     */
    public TextSetting.TextHolder getSettingValue() {
        return settingValue;
    }

    /**
     * Return the flag to indicate if the field is enabled.
     *
     * @return Return the flag to indicate if the field is enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Set the value that will be included in the message.
     *
     * @param settingValue The value that will be included in the message.
     */
    public void setSettingValue(final TextSetting.TextHolder settingValue) {
        this.settingValue = settingValue;
    }
}
