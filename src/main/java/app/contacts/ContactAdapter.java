/*
 * Binds each contact to a list row, filling the name, title and phone hours and showing a text and
 * icon for each of phone and email. Fields the server never sent are hidden with GONE, while
 * fields sent but empty take the configurable empty visibility. The row image is loaded from the
 * contact's marker, and the callback given to the constructor is passed on so the owner can redraw
 * rows when bitmaps arrive.
 */
package app.contacts;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.data.BitmapLoader;

import se.evrivik.lib.menu.DimenIds2;
import se.evrivik.lib.menu.StringIds;
import se.evrivik.lib.menu.ViewIds;

/**
 * List adapter that shows a contact's name, title, phone hours, contact methods and image.
 *
 */
public class ContactAdapter extends ArrayAdapter<Contact>
{
	private final BitmapLoader.BitmapCallback mapListener;
	/**
	 * Visibility given to views whose text is empty; changed through setEmptyVisibility.
	 */
	private int emptyVisibility = View.INVISIBLE;

	public ContactAdapter(Context context, int layoutId, BitmapLoader.BitmapCallback mapListener)
	{
		super(context, layoutId, ViewIds.contact_name);

		this.mapListener = mapListener;
	}

	/**
	 * Does nothing when the view is missing from the layout. Empty or null text also clears the
	 * text, so a reused row never keeps a previous contact's value.
	 */
	private void setTextOrHide(TextView view, String text)
	{
		if(view != null)
		{
			if(TextUtils.isEmpty(text))
			{
				view.setVisibility(emptyVisibility);
				view.setText("");
			}
			else
			{
				view.setVisibility(View.VISIBLE);
				view.setText(text);
			}
		}
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		// The superclass inflates or reuses the row and fills the contact_name view itself; the
		// next lines overwrite that view with the contact's name.
		view = super.getView(position, view, parent);
		Contact contact = getItem(position);

		TextView nameView = (TextView) view.findViewById(ViewIds.contact_name);
		setTextOrHide(nameView, contact.getName());

		TextView field;

		field = (TextView) view.findViewById(ViewIds.contact_title);
		if (field != null) {
			if (contact.hasField(Contact.ContactField.TITLE)) {
				setTextOrHide(field, contact.getTitle());
			} else {
				field.setVisibility(View.GONE);
			}
		}

		field = (TextView) view.findViewById(ViewIds.contact_phone_hours);
		if (field != null) {
			if (contact.hasField(Contact.ContactField.PHONE_HOURS)) {
				String phoneHours = contact.getPhoneHours();
				if (!TextUtils.isEmpty(phoneHours)) {
					// Non-empty hours are wrapped in the phone_hours_format string. Empty ones
					// pass through unformatted, so setTextOrHide hides them.
					phoneHours = getContext().getString(StringIds.phone_hours_format, phoneHours);
				}
				setTextOrHide(field, phoneHours);
			} else {
				field.setVisibility(View.GONE);
			}
		}

		TextView textView = null;

		int visibility;
		for (Contact.ContactMethod method : Contact.ContactMethod.values()) {
			View iconView = null;
			boolean fieldPresent = false;

			switch(method) {
				case PHONE:
					textView = (TextView) view.findViewById(ViewIds.contact_phone);
					iconView = view.findViewById(ViewIds.contact_phone_icon);
					fieldPresent = contact.hasField(Contact.ContactField.PHONE);
					break;
				case EMAIL:
					textView = (TextView) view.findViewById(ViewIds.contact_email);
					iconView = view.findViewById(ViewIds.contact_email_icon);
					fieldPresent = contact.hasField(Contact.ContactField.EMAIL);
					break;
			}

			// A phone entry with only a display label passes null here, so its text is hidden. The
			// icon then copies the text view's final visibility, and it is hidden when the layout
			// has no text view.
			if (textView != null) {
				if (fieldPresent) {
					setTextOrHide(textView, contact.hasValue(method) ? contact.getDisplayValue(method) : null);
				} else {
					textView.setVisibility(View.GONE);
				}
				visibility = textView.getVisibility();
			} else {
				visibility = View.GONE;
			}
			if (iconView != null) {
				iconView.setVisibility(visibility);
			}
		}

		ImageView imageView = (ImageView) view.findViewById(ViewIds.contact_image);

		if(imageView != null)
		{
			// mapListener is handed to the loader so ContactsFragment can rebind this row once the
			// bitmap has loaded.
			BitmapLoader.loadInto(contact.getMarker(), imageView, new BitmapLoader.Placeholders().withEmpty(DimenIds2.contact_placeholder), mapListener);
		}

		return view;
	}

	/**
	 * What visibility the hidden contact entries should get. Defaults to <code>View.INVISIBLE</code>.
	 *
	 * @param visibility View.INVISIBLE or View.GONE
     */
	public void setEmptyVisibility(int visibility)
	{
		this.emptyVisibility = visibility;
	}
}
