/*
 * Builds a contact from a JSON object with Contact, Category, Contacttype, Contactvalue and Image
 * parts. Email and phone entries are collected in a per-method map, and the class records which
 * fields the server sent. The adapter, dialog and click listener read the contact through
 * hasField, hasValue, getValue and getDisplayValue. The image uri feeds a BitmapLoader that is
 * built on first use. cacheFor hands out one shared parser that constructs contacts, and copyFrom
 * lets an existing instance take over another contact's state.
 */
package app.contacts;

import android.net.Uri;
import android.text.TextUtils;

import app.categories.Labelled;
import app.data.BitmapLoader;
import app.data.Identifiable;
import app.log.Logger;
import app.support.JsonUtils;

import app.parse.ComponentFactory;
import app.parse.JobParser;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.menu.DimenIds2;

import util.CsvCodec;

/**
 * A contact with its category, type, contact methods and image, parsed from JSON.
 * The parser for contacts is returned by the {@link #cacheFor(Uri baseUrl) cacheFor} method.
 *
 */
public class Contact implements Identifiable<Contact>, Labelled
{

	/**
	 * Describes the potential contact methods with their icon resources.
	 *
	 */
	public static enum ContactMethod
	{
		EMAIL(DimenIds2.contact_email)
				{
					@Override
					public Uri toUri(String contactValue)
					{
						return Uri.parse("mailto:" + contactValue);
					}
				},
		PHONE(DimenIds2.contact_phone)
				{
					@Override
					public Uri toUri(String contactValue)
					{
						return Uri.parse("tel:" + contactValue);
					}
				};

		private final int resId;

		ContactMethod(int resId)
		{
			this.resId = resId;
		}

		/** Converts the given contact value to a uri for this contact method */
		public abstract Uri toUri(String contactValue);
	}

	public static enum ContactType
	{
		DEFAULT,
		MECHANIC
	}

	/**
	 * Describes the potential fields of one contact.
	 *
	 */
	public static enum ContactField
	{
		// The contact's title
		TITLE,
		// Email address
		EMAIL,
		// Phone number
		PHONE,
		// The form in which the phone number is displayed
		PHONE_DISPLAYED,
		// A text describing the phone hours
		PHONE_HOURS
	}

	private String id;
	private String name;
	private String categoryName;
	private String categoryLabel;

	private String title;
	private String phoneHours;
	private BitmapLoader cachedMarker;
	private Uri imageUri;
	private ContactType contactType;
	/**
	 * Holds at most one ContactValue per method. The phone entry can hold a number, a display
	 * label or both, merged from separate JSON fields.
	 */
	private final EnumMap<ContactMethod, ContactValue> values = new EnumMap<ContactMethod, ContactValue>(ContactMethod.class);
	/**
	 * Holds every field name that parsed, even when its value was empty or null, so views can tell
	 * a field the server never sent from one it sent blank.
	 */
	private final EnumSet<ContactField> presentFields = EnumSet.noneOf(ContactField.class);

	/**
	 * Shared by all instances and built once, by the first cacheFor call.
	 */
	private static JobParser<Contact> cache;

	/**
	 * Describes the contact value with an optional display label separate from the actual value.
	 *
	 */
	private static class ContactValue
	{
		private String value;
		private String label;

		public ContactValue()
		{
		}

		public String getValue()
		{
			return this.value;
		}

		public String getLabel()
		{
			return this.label;
		}

		public void setValue(String value)
		{
			this.value = value;
		}

		public void setLabel(String label)
		{
			this.label = label;
		}
	}

	/**
	 * Throws JSONException when the Contact, Category, Contacttype, Contactvalue or Image entry is
	 * missing, because getJSONObject and getJSONArray require them.
	 */
	public Contact(JSONObject o, final Uri baseUrl) throws JSONException
	{
		JSONObject c = o.getJSONObject("Contact");

		setId(JsonUtils.getStringOrNull(c, "id"));
		setName(JsonUtils.getStringOrNull(c, "name"));

		JSONObject category = o.getJSONObject("Category");

		if(category != null)
		{
			setCategoryName(JsonUtils.getStringOrNull(category, "name"));
			setCategoryLabel(JsonUtils.getStringOrNull(category, "label"));
		}

		final JSONObject contactType = o.getJSONObject("Contacttype");

		try
		{
			// A missing name throws on toUpperCase and an unknown name throws in valueOf, and the
			// catch turns both into DEFAULT. For example, "mechanic" becomes MECHANIC, while
			// "shop" becomes DEFAULT.
			String typeName = JsonUtils.getStringOrNull(contactType, "name").toUpperCase(Locale.US);
			setContactType(ContactType.valueOf(typeName));
		}
		catch (Exception e)
		{
			Logger.error("Unknown contact type: " + contactType, e);
			setContactType(ContactType.DEFAULT);
		}

		JSONArray fields = o.getJSONArray("Contactvalue");

		for(int i = 0, n = fields.length(); i < n; ++i)
		{
			JSONObject field = fields.getJSONObject(i);
			String contactFieldName = JsonUtils.getStringOrNull(field.getJSONObject("Contactfield"), "name");
			try
			{
				// Names are matched after upper-casing in Locale.US, so "phone_displayed" maps to
				// PHONE_DISPLAYED. An unknown name throws IllegalArgumentException, which is
				// logged and the entry skipped. The field is recorded before its value is checked,
				// so an empty value still counts as present.
				ContactField contactField = ContactField.valueOf(contactFieldName.toUpperCase(Locale.US));
				presentFields.add(contactField);
				switch(contactField)
				{
					// PHONE and PHONE_DISPLAYED fill the same PHONE entry, one as value and one as
					// label, so their order in the array does not matter. For example, "+46123"
					// and "0123" give value "+46123" with label "0123".
					case PHONE:
					{
						String value = JsonUtils.getStringOrNull(field, "value");

						if(!TextUtils.isEmpty(value))
						{
							setValue(ContactMethod.PHONE, value, null);
						}
					}
					break;

					case PHONE_DISPLAYED:
					{
						String value = JsonUtils.getStringOrNull(field, "value");

						if(!TextUtils.isEmpty(value))
						{
							setValue(ContactMethod.PHONE, null, value);
						}
					}
					break;

					case EMAIL:
					{
						String value = JsonUtils.getStringOrNull(field, "value");

						if(!TextUtils.isEmpty(value))
						{
							setValue(ContactMethod.EMAIL, value, null);
						}
					}
					break;

					case TITLE:
						// Title and phone hours are stored even when null or empty; the adapter
						// decides whether to show them.
						setTitle(JsonUtils.getStringOrNull(field, "value"));
						break;

					case PHONE_HOURS:
						setPhoneHours(JsonUtils.getStringOrNull(field, "value"));
						break;
				}
			}
			catch(IllegalArgumentException e)
			{
				Logger.error("Unknown contact option name: " + contactFieldName, e);
			}
		}

		JSONObject img = o.getJSONObject("Image");

		String imgurl = JsonUtils.getStringOrNull(img, "imageurl");

		if(imgurl != null)
		{
			// Uri.withAppendedPath encodes imgurl as one path segment and appends it to the base
			// uri.
			setImageUri(Uri.withAppendedPath(baseUrl, imgurl));
		}
		else
		{
			setImageUri(null);
		}
    }

	/**
	 * Returns null when there is no image uri, and getMarker then tries again on each call because
	 * nothing gets cached.
	 */
	private static BitmapLoader createMarker(Contact contact)
	{
		if(contact.getImageUri() == null)
		{
			return null;
		}
		return new BitmapLoader(contact.getImageUri(), -1, -1);
	}

	/**
	 * Getter for a parser that's capable of parsing {@link Contact} objects.
	 *
	 * @param baseUrl the base uri that image urls are resolved against
     */
	public static JobParser<Contact> cacheFor(final Uri baseUrl)
	{
		// The parser is created on the first call only. Later calls get the same parser, which
		// still resolves images against the base uri passed that first time.
		if(cache == null)
		{
			cache = new ComponentFactory<Contact>("contacts")
			{

				@Override
				public Contact parseItem(JSONObject object) throws JSONException
				{
					return new Contact(object, baseUrl);
				}
			};
		}

		return cache;
	}

	/**
	 * Creates the method's entry on first use and then overwrites only the non-null parts, so a
	 * number and a label can arrive in separate calls without erasing each other.
	 */
	private void setValue(ContactMethod method, String value, String label)
	{
		ContactValue detail = values.get(method);

		if(detail == null)
		{
			detail = new ContactValue();

			putDetail(method, detail);
		}

		if(value != null)
		{
			detail.setValue(value);
		}

		if(label != null)
		{
			detail.setLabel(label);
		}
	}

	/**
	 * Takes over the other contact's state in place. Entries that hold a number are shared by
	 * reference with the other contact. Methods without one, including label-only phone entries,
	 * are removed. The cached marker is dropped only when the image uri changes, so an unchanged
	 * image keeps its loaded bitmap.
	 */
	@Override
	public void copyFrom(Contact other)
	{
		setId(other.getId());
		setCategoryName(other.getLabel());
		setContactType(other.getContactType());
		setTitle(other.getTitle());
		setName(other.getName());
		setPhoneHours(other.getPhoneHours());
		presentFields.clear();
		presentFields.addAll(other.presentFields);

		for(ContactMethod method : ContactMethod.values())
		{
			if(other.hasValue(method))
			{
				putDetail(method, other.values.get(method));
			}
			else
			{
				values.remove(method);
			}
		}

		if(!CsvCodec.sameValue(this.getImageUri(), other.getImageUri()))
		{
			this.setImageUri(other.getImageUri());
			this.setCachedMarker(null);
		}
	}

	public String getValue(ContactMethod method)
	{
		ContactValue detail = values.get(method);
		return detail != null ? detail.getValue() : null;
	}

	public String getDisplayValue(ContactMethod method)
	{
		ContactValue detail = values.get(method);
		// Prefers the display label and falls back to the raw value; returns null when the method
		// has no entry at all.
		return detail != null ? detail.getLabel() != null ? detail.getLabel() : values.get(method).getValue() : null;
	}

	/**
	 * Creates the loader on first use and caches it; copyFrom clears the cache when the image uri
	 * changes.
	 */
	public BitmapLoader getMarker()
	{
		BitmapLoader marker = getCachedMarker();

		if(marker == null)
		{
			marker = createMarker(this);

			setCachedMarker(marker);
		}

		return marker;
	}

	public void setContactType(ContactType contactType)
	{
		this.contactType = contactType;
	}

	/**
	 * The Labelled label is the category name, not the categoryLabel field.
	 */
	@Override
	public String getLabel()
	{
		return categoryName;
	}

	public int getValueCount()
	{
		// Label-only entries (a displayed phone without a number) offer no action, so they do not count.
		int count = 0;
		for(ContactMethod method : values.keySet())
		{
			if(hasValue(method))
			{
				count++;
			}
		}
		return count;
	}

	@Override
	public String getId()
    {
        return id;
    }

	public BitmapLoader getCachedMarker()
	{
		return cachedMarker;
	}

	public Uri getImageUri()
	{
		return imageUri;
	}

	public String getName()
	{
		return name;
	}

	public String getPhoneHours()
	{
		return phoneHours;
	}

	public String getTitle()
	{
		return title;
	}

	public ContactType getContactType()
	{
		return contactType;
	}

    /**
     * True only for an entry that holds an actual value, so a phone entry carrying just a display
     * label counts as absent here and in getValueCount.
     */
    public boolean hasValue(ContactMethod method)
    {
		return values.containsKey(method) && getValue(method) != null;
    }

	public boolean hasField(ContactField field)
	{
		return presentFields.contains(field);
	}

	public void setCategoryLabel(String categoryLabel)
	{
		this.categoryLabel = categoryLabel;
	}

	public void setCategoryName(String categoryName)
	{
		this.categoryName = categoryName;
	}

	/**
	 * Replaces any existing entry for the method.
	 */
	public void putDetail(ContactMethod method, ContactValue detail)
	{
		values.put(method, detail);
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public void setCachedMarker(BitmapLoader cachedMarker)
	{
		this.cachedMarker = cachedMarker;
	}

	public void setImageUri(Uri imageUri)
	{
		this.imageUri = imageUri;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setPhoneHours(String phoneHours)
	{
		this.phoneHours = phoneHours;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}
}
