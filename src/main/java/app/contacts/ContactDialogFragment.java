/*
 * Shows a dialog for a contact's email and phone, keeping the name and each method's value in the
 * fragment arguments under keys from methodKey. onCreateDialog reads them back. With both methods
 * it lists phone then email as icon entries; with one it offers a single positive button; with
 * neither only the title and the cancel button appear. Each choice is handed to a
 * ContactMethodClickListener, which starts the email or the call.
 */
package app.contacts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import androidx.core.content.res.ResourcesCompat;

import se.evrivik.lib.menu.ColorIds;
import se.evrivik.lib.menu.DimenIds;
import se.evrivik.lib.menu.DimenIds2;
import se.evrivik.lib.menu.IconEntry;
import se.evrivik.lib.menu.IconEntryAdapter;
import se.evrivik.lib.menu.StringIds;

public class ContactDialogFragment extends DialogFragment
{
	private Dialog dialog;
	private String contactName;
	private String emailAddress;
	private String phoneNumber;

	/**
	 * Sets up and shows a dialog that offers the contact methods of the given contact.
	 *
	 */
	public static void showContactDialog(Contact contact, FragmentManager fragmentManager)
	{
		// Only methods with an actual value get a key, so a label-only phone entry adds nothing.
		Bundle args = new Bundle();
		args.putString("se.evrivik.lib.mfr.ContactsFragment.contactName", contact.getName());

		for(Contact.ContactMethod method : Contact.ContactMethod.values())
		{
			if(contact.hasValue(method))
			{
				args.putString(methodKey(method), contact.getValue(method));
			}
		}

		ContactDialogFragment fragment = new ContactDialogFragment();
		fragment.setArguments(args);
		fragment.show(fragmentManager, "ContactDialog");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The values are read from the arguments, not from a Contact, because fragment arguments
		// survive the fragment being recreated.
		contactName = getArguments().getString("se.evrivik.lib.mfr.ContactsFragment.contactName");

		DialogInterface.OnClickListener adapterClickListener;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setNegativeButton(getResources().getString(StringIds.cancel), null);
		builder.setCancelable(true);

		emailAddress = getArguments().getString(methodKey(Contact.ContactMethod.EMAIL));
		phoneNumber = getArguments().getString(methodKey(Contact.ContactMethod.PHONE));

		boolean hasEMail = !TextUtils.isEmpty(emailAddress);
		boolean hasPhone = !TextUtils.isEmpty(phoneNumber);
		if(hasEMail && hasPhone)
		{
			builder.setTitle(getString(StringIds.contact_choose_method_title, contactName));
			Resources resources = getResources();
			int iconColor = ResourcesCompat.getColor(resources, ColorIds.contact_icon_tint, null);

			IconEntry[] entries = new IconEntry[]
					{
							new IconEntryAdapter.DrawableEntry(resources.getString(StringIds.contact_phone_action), DimenIds2.contact_phone, resources, iconColor),
							new IconEntryAdapter.DrawableEntry(resources.getString(StringIds.contact_email_action), DimenIds2.contact_email, resources, iconColor)
					};
			// Position 0 is the phone entry and any other position the email entry, matching the
			// order of the entries array; reorder both together.
			adapterClickListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int position)
				{
					if (position == 0) {
						final ContactMethodClickListener clickListener = new ContactMethodClickListener(contactName, Contact.ContactMethod.PHONE, phoneNumber);
						clickListener.onClick(dialogInterface, position);
					} else {
						final ContactMethodClickListener clickListener = new ContactMethodClickListener(contactName, Contact.ContactMethod.EMAIL, emailAddress);
						clickListener.onClick(dialogInterface, position);
					}
				}
			};

			IconEntryAdapter<IconEntry> adapter = new IconEntryAdapter<>(requireContext(), android.R.layout.simple_list_item_1, android.R.id.text1, DimenIds.icon_entry_size, entries);
			builder.setAdapter(adapter, adapterClickListener);
			dialog = builder.create();
		}
		else
		{
			// With a single method, the positive button launches it directly; this is the
			// confirmation step ContactsFragment relies on when calls must be confirmed.
			adapterClickListener = null;
			String positiveButton = null;
			if(hasEMail)
			{
				adapterClickListener = new ContactMethodClickListener(contactName, Contact.ContactMethod.EMAIL, emailAddress);
				positiveButton = getResources().getString(StringIds.contact_email_action);
			}
			else if (hasPhone)
			{
				adapterClickListener = new ContactMethodClickListener(contactName, Contact.ContactMethod.PHONE, phoneNumber);
				positiveButton = getResources().getString(StringIds.contact_phone_action);
			}
			builder.setTitle(getString(StringIds.contact_dialog_title, contactName));
			// With neither value present, no positive button is added, leaving only cancel.
			if(positiveButton != null)
			{
				builder.setPositiveButton(positiveButton, adapterClickListener);
			}
			this.dialog = builder.create();
		}

		return dialog;
	}

	/** Builds the argument key under which the value of a contact method is stored. */
	public static String methodKey(Contact.ContactMethod method)
	{
		// Uses the enum constant's name, so EMAIL gives a key ending in contactMethod.EMAIL and
		// renaming a constant changes its key.
		return "se.evrivik.lib.mfr.ContactsFragment.contactMethod." + method.name();
	}
}
