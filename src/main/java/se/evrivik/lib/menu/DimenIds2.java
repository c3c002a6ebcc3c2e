package se.evrivik.lib.menu;

import se.torvatec.app.extern.R;

public final class DimenIds2 {
    public static final int contact_email = R.drawable.contact_email;
    public static final int contact_phone = R.drawable.contact_phone;
    public static final int contact_placeholder = R.drawable.contact_placeholder;
}
