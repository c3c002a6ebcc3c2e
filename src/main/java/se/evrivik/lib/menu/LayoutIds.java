package se.evrivik.lib.menu;

import se.torvatec.app.extern.R;

public final class LayoutIds {
    public static final int CUSTOM_FIELD_ROW = R.layout.custom_field_row;
    public static final int SEND_MESSAGE = R.layout.send_message_contact;
    public static final int auth_data_dialog = R.layout.auth_data_dialog;
    public static final int auth_data_row = R.layout.auth_data_row;
    public static final int auth_list_fragment = R.layout.auth_list_fragment;
    public static final int auth_list_item = R.layout.auth_list_item;
    public static final int cache_file_item = R.layout.cache_file_item;
    public static final int cache_fragment = R.layout.cache_fragment;
    public static final int contact_item = R.layout.contact_item;
    public static final int contacts_fragment = R.layout.contacts_fragment;
    public static final int cookie_dialog = R.layout.cookie_dialog;
    public static final int cookie_fragment = R.layout.cookie_fragment;
    public static final int cookie_list_item = R.layout.cookie_list_item;
    public static final int debugEventDialog = R.layout.debug_event_dialog;
    public static final int debugEventItem = R.layout.debug_event_item;
    public static final int debugEventList = R.layout.debug_event_list;
    public static final int debugServiceDialog = R.layout.debug_service_dialog;
    public static final int debugServiceItem = R.layout.debug_service_item;
    public static final int debugServiceList = R.layout.debug_service_list;
    public static final int debug_info = R.layout.debug_info;
    public static final int debug_log = R.layout.debug_log;
    public static final int debug_preference_dialog = R.layout.debug_preference_dialog;
    public static final int debug_preference_item = R.layout.debug_preference_item;
    public static final int debug_preferences = R.layout.debug_preferences;
    public static final int msg_details = R.layout.msg_details;
    public static final int msg_list = R.layout.msg_list;
    public static final int msg_list_item = R.layout.msg_list_item;
    public static final int sendMessage = R.layout.send_message;
    public static final int spinner_dropdown_item = R.layout.spinner_dropdown_item;
    public static final int spinner_item = R.layout.spinner_item;
}
