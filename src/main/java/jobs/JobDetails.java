/*
 * Holds the full data of one job ad, builds it from a JSON response and fills a details screen
 * from it. getParser returns a shared parser whose parseList passes the "platsannons" object to
 * the JSONObject constructor. The constructor requires "annons" and "arbetsplats" and reads
 * "kontaktpersonlista", "krav", "villkor" and "ansokan" only if present. bindViews puts each field
 * into its view and uses the visibility that setTextOrHide returns to hide a whole row or section
 * when all of its parts are empty. Dates are parsed by readDate, which tries several static
 * SimpleDateFormat instances in turn.
 */
package jobs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.parse.JobParser;
import app.log.Logger;
import app.support.JsonUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobDetails
{
    /**
     * These static formats are shared by all instances. readDate tries dateFormat first, so a
     * value with fractional seconds fails at the '.' and is then parsed by dateFormatWithMillis.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
    private static final SimpleDateFormat dateFormatWithMillis = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
    /**
     * Created on the first getParser call and reused afterwards.
     */
    private static JobParser<JobDetails> parser;
    /**
     * This is the same object as dateFormat, so the application deadline is parsed only in the
     * form without milliseconds.
     */
    private static final SimpleDateFormat fallbackDateFormat = dateFormat;

    private String applicationEmail;
    private Date applicationDeadline;
    private String applicationNote;
    /**
     * Filled by the JSON constructor in array order and left empty by the no-argument constructor.
     * bindViews hides the contact section when it is empty.
     */
    private final ArrayList<ContactPerson> contactPersons = new ArrayList<>();
    private String description;
    private String duration;
    private String email;
    private String fax;
    private String jobId;
    private String municipality;
    private String occupation;
    private boolean ownCar;
    private String payType;
    private String phone;
    private int positionCount;
    private String postAddress;
    private String postCity;
    private String postCode;
    private String postCountry;
    private Date publishDate;
    private String reference;
    private String requiredLicenses;
    private String salaryType;
    private String title;
    private String visitAddress;
    private String visitCity;
    private String website;
    private String workingHours;
    private String workingTimeDuration;
    private String workplace;

    /**
     * Leaves every string and date null, ownCar false, positionCount 0 and the contact list empty.
     * Until setters run, bindViews hides every optional row.
     */
    public JobDetails()
    {
    }

    public static JobParser<JobDetails> getParser()
    {
        // The first call creates the parser, and every later call returns that same instance.
        if (parser == null)
        {
            parser = new JobParser<JobDetails>()
            {
                @Override
                public JobDetails parseItem(JSONObject obj) throws JSONException
                {
                    return new JobDetails(obj);
                }

                @Override
                public List<JobDetails> parseList(String jsonString)
                {
                    // Returns an empty list when the text is not valid JSON, lacks "platsannons",
                    // or the ad cannot be built. Otherwise it holds exactly one JobDetails.
                    List<JobDetails> objects = new ArrayList<>();

                    try
                    {
                        JSONObject json = new JSONObject(jsonString);
                        // The constructor throws NumberFormatException when the position count is
                        // not numeric, which is why the catch below also takes that exception.
                        objects.add(parseItem(json.getJSONObject("platsannons")));
                    }
                    catch (JSONException | NumberFormatException e)
                    {
                        Logger.error("Error parsing job data as JSON", e);
                    }

                    return objects;
                }
            };
        }

        return parser;
    }

    /**
     * A plain holder for one contact person. Each field is whatever JsonUtils.getStringOrNull
     * returns for its key, and bindViews hides any contact line whose value is empty.
     */
    public static class ContactPerson
    {
        private String email;
        private String mobile;
        private String name;
        private String phone;
        private String title;

        ContactPerson(JSONObject obj)
                throws JSONException
        {
            setName(JsonUtils.getStringOrNull(obj, "namn"));
            setTitle(JsonUtils.getStringOrNull(obj, "titel"));
            setPhone(JsonUtils.getStringOrNull(obj, "telefonnummer"));
            setMobile(JsonUtils.getStringOrNull(obj, "mobilnummer"));
            setEmail(JsonUtils.getStringOrNull(obj, "epostadress"));
        }

        public String getEmail()
        {
            return email;
        }

        public String getMobile()
        {
            return mobile;
        }

        public String getName()
        {
            return name;
        }

        public String getPhone()
        {
            return phone;
        }

        public String getTitle()
        {
            return title;
        }

        public void setEmail(String email)
        {
            this.email = email;
        }

        public void setMobile(String mobile)
        {
            this.mobile = mobile;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public void setPhone(String phone)
        {
            this.phone = phone;
        }

        public void setTitle(String title)
        {
            this.title = title;
        }
    }

    /**
     * Each top-level TextView is optional and skipped when the layout lacks it. When the TextView
     * exists, its matching row view is assumed to exist too, because its visibility is set without
     * a null check. A row's visibility copies its text view's, so an empty value hides the label
     * with it.
     */
    public void bindViews(View rootView, Context context)
    {
        TextView titleView = (TextView)rootView.findViewById(ViewIds.title);

        if (titleView != null)
        {
            titleView.setText(getTitle());
        }

        TextView publishDateView = (TextView)rootView.findViewById(ViewIds.publishDate);

        if (publishDateView != null)
        {
            Date publishDate = getPublishDate();
            // The date is formatted with the device's date format and a trailing space. A null
            // date gives null text, which setTextOrHide hides together with the row.
            String publishDateText = publishDate == null ? null :
                    android.text.format.DateFormat.getDateFormat(context).format(publishDate) + " ";
            int vis = setTextOrHide(publishDateView, publishDateText);
            rootView.findViewById(ViewIds.publishDateRow).setVisibility(vis);
        }

        TextView workplaceView = (TextView)rootView.findViewById(ViewIds.workplace);

        if (workplaceView != null)
        {
            int vis = setTextOrHide(workplaceView, getWorkplace());
            rootView.findViewById(ViewIds.workplaceRow).setVisibility(vis);
        }

        TextView municipalityView = (TextView)rootView.findViewById(ViewIds.municipality);

        if (municipalityView != null)
        {
            int vis = setTextOrHide(municipalityView, getMunicipality());
            rootView.findViewById(ViewIds.municipalityRow).setVisibility(vis);
        }

        TextView occupationView = (TextView)rootView.findViewById(ViewIds.occupation);

        if (occupationView != null)
        {
            int vis = setTextOrHide(occupationView, getOccupation());
            rootView.findViewById(ViewIds.occupationRow).setVisibility(vis);
        }

        TextView workingHoursView = (TextView)rootView.findViewById(ViewIds.workingHours);

        if (workingHoursView != null)
        {
            int vis = setTextOrHide(workingHoursView, getWorkingHours());
            rootView.findViewById(ViewIds.workingHoursRow).setVisibility(vis);
        }

        TextView durationView = (TextView)rootView.findViewById(ViewIds.duration);

        if (durationView != null)
        {
            // join drops empty parts, so "A" and null give "A", and two empty parts give "", which
            // hides the row.
            int vis = setTextOrHide(durationView, join("; ", getDuration(), getWorkingTimeDuration()));
            rootView.findViewById(ViewIds.durationRow).setVisibility(vis);
        }

        TextView salaryView = (TextView)rootView.findViewById(ViewIds.salary);

        if (salaryView != null)
        {
            int vis = setTextOrHide(salaryView, join("; ", getSalaryType(), getPayType()));
            rootView.findViewById(ViewIds.salaryRow).setVisibility(vis);
        }

        TextView requirementsView = (TextView)rootView.findViewById(ViewIds.requirements);

        if (requirementsView != null)
        {
            // Own-car is listed first and the license text second, separated by "; " only when
            // both exist. If neither applies, the empty builder hides the row.
            StringBuilder requirements = new StringBuilder();

            if (hasOwnCar())
            {
                requirements.append(context.getString(StringIds.ownCarRequired));
            }

            if (!TextUtils.isEmpty(getRequiredLicenses()))
            {
                if (requirements.length() > 0)
                {
                    requirements.append("; ");
                }

                requirements.append(context.getString(StringIds.requiredLicensesFormat, getRequiredLicenses()));
            }

            int vis = setTextOrHide(requirementsView, requirements.toString());
            rootView.findViewById(ViewIds.requirementsRow).setVisibility(vis);
        }

        TextView applicationDeadlineView = (TextView)rootView.findViewById(ViewIds.applicationDeadline);

        if (applicationDeadlineView != null)
        {
            Date applicationDeadline = getApplicationDeadline();
            String applicationDeadlineText = applicationDeadline == null ? null :
                    android.text.format.DateFormat.getDateFormat(context).format(applicationDeadline) + " ";
            int vis = setTextOrHide(applicationDeadlineView, applicationDeadlineText);
            rootView.findViewById(ViewIds.applicationDeadlineRow).setVisibility(vis);
        }

        TextView descriptionView = (TextView)rootView.findViewById(ViewIds.description);

        if (descriptionView != null)
        {
            // The description is set as is, so an empty description leaves an empty but visible
            // view.
            descriptionView.setText(getDescription());
        }

        // The contact list container and section are assumed present in the layout. Each call
        // inflates one new item view per person and adds it; existing children are not removed
        // here.
        ViewGroup contactPersonView = (ViewGroup)rootView.findViewById(ViewIds.contactPersonList);
        int vis = contactPersons.isEmpty() ? View.GONE : View.VISIBLE;

        for (ContactPerson contactPerson: contactPersons)
        {
            // Passing false for attachToRoot gives the item the container's layout parameters
            // without attaching it, and addView attaches it on the next line.
            View personView = LayoutInflater.from(context).inflate(LayoutIds.contactPersonItem, contactPersonView, false);
            contactPersonView.addView(personView);

            // Each contact line hides itself when its value is empty, so a person with only a name
            // shows one line.
            setTextOrHide((TextView)personView.findViewById(ViewIds.contactName), contactPerson.getName());
            setTextOrHide((TextView)personView.findViewById(ViewIds.contactTitle), contactPerson.getTitle());
            setTextOrHide((TextView)personView.findViewById(ViewIds.contactEmail), contactPerson.getEmail());
            setTextOrHide((TextView)personView.findViewById(ViewIds.contactMobile), contactPerson.getMobile());
            setTextOrHide((TextView)personView.findViewById(ViewIds.contactPhone), contactPerson.getPhone());
        }

        rootView.findViewById(ViewIds.contactPersonSection).setVisibility(vis);

        // The visit address and city are combined with bitwise AND on the visibility constants:
        // VISIBLE is 0 and GONE is 8, so the result is VISIBLE if any part is visible.
        vis = setTextOrHide((TextView)rootView.findViewById(ViewIds.visitAddress), getVisitAddress());
        vis &= setTextOrHide((TextView)rootView.findViewById(ViewIds.visitCity), getVisitCity());

        // The map button is looked up without a null check, so the layout must contain it.
        View mapButton = rootView.findViewById(ViewIds.mapButton);
        mapButton.setVisibility(vis);

        // The map action is attached when the address or the city is shown.
        if (vis == View.VISIBLE)
        {
            mapButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Example: address "A", city "B" and workplace "C" give "A, B(C)". A null
                    // workplace adds the text "null" inside the parentheses through string
                    // concatenation.
                    String query =
                            join(", ", getVisitAddress(), getVisitCity()) +
                            "(" + getWorkplace() + ")";

                    try
                    {
                        // URLEncoder.encode turns spaces into '+' and escapes commas and
                        // parentheses, so the query fits into the geo URI.
                        query = URLEncoder.encode(query, "UTF-8");
                        Uri uri = Uri.parse("geo:0,0?q=" + query);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                        // resolveActivity returns null when no installed app handles geo URIs. The
                        // web maps URL is then opened without that check.
                        if (intent.resolveActivity(view.getContext().getPackageManager()) != null)
                        {
                            view.getContext().startActivity(intent);
                        }
                        else
                        {
                            uri = Uri.parse("https://maps.google.com/maps?q=" + query);
                            intent = new Intent(Intent.ACTION_VIEW, uri);
                            view.getContext().startActivity(intent);
                        }
                    }
                    catch (UnsupportedEncodingException ue)
                    {
                        Logger.error("Could not encode maps URL", ue);
                    }
                }
            });
        }

        // The contact section starts from the visit-address result (vis still holds it), so it
        // shows if any of the address, email, phone, fax and website is non-empty.
        vis &= setTextOrHide((TextView)rootView.findViewById(ViewIds.email), getEmail());
        vis &= setTextOrHide((TextView)rootView.findViewById(ViewIds.phone), getPhone());
        String faxNumber = getFax();

        // The fax format is applied only to a non-empty number, so a missing fax stays empty and
        // hides itself instead of showing a bare label.
        if (!TextUtils.isEmpty(faxNumber))
        {
            faxNumber = rootView.getContext().getString(StringIds.faxFormat, faxNumber);
        }

        vis &= setTextOrHide((TextView)rootView.findViewById(ViewIds.fax), faxNumber);
        vis &= setTextOrHide((TextView)rootView.findViewById(ViewIds.website), getWebsite());

        rootView.findViewById(ViewIds.workplaceContactSection).setVisibility(vis);

        // The postal section starts from a new value, so it does not depend on the visit or
        // contact fields. It is shown when any of post address, code/city or country is shown.
        vis = setTextOrHide((TextView)rootView.findViewById(ViewIds.postAddress), getPostAddress());
        // Example: code "123" and city "X" give "123 X". Code alone gives "123" with no trailing
        // space.
        vis &= setTextOrHide((TextView)rootView.findViewById(ViewIds.postCodeCity), join(" ", getPostCode(), getPostCity()));
        vis &= setTextOrHide((TextView)rootView.findViewById(ViewIds.postCountry), getPostCountry());

        rootView.findViewById(ViewIds.postalAddressSection).setVisibility(vis);

        // The application section is visible when at least one of note, application email or
        // reference is non-empty.
        vis = setTextOrHide((TextView)rootView.findViewById(ViewIds.applicationNote), getApplicationNote());
        vis &= setTextOrHide((TextView)rootView.findViewById(ViewIds.applicationEmail), getApplicationEmail());
        vis &= setTextOrHide((TextView)rootView.findViewById(ViewIds.reference), getReference());

        rootView.findViewById(ViewIds.applicationSection).setVisibility(vis);
    }

    /**
     * TextUtils.isEmpty is true for null and for "", so those parts are skipped and never add a
     * separator. Example: join("; ", "A", null, "B") gives "A; B". The result is never null, and
     * with no usable parts it is "".
     */
    private String join(String separator, String... strings)
    {
        StringBuilder text = new StringBuilder();

        for (String value: strings)
        {
            if (!TextUtils.isEmpty(value))
            {
                if (text.length() > 0)
                {
                    text.append(separator);
                }

                text.append(value);
            }
        }

        return text.toString();
    }

    /**
     * getJSONObject throws JSONException when "annons" or "arbetsplats" is missing, so both are
     * required. The other blocks use optJSONObject and are skipped when absent, which leaves their
     * fields at their defaults.
     */
    public JobDetails(JSONObject obj)
            throws JSONException
    {
        JSONObject ad = obj.getJSONObject("annons");
        setJobId(JsonUtils.getStringOrNull(ad, "annonsid"));
        setOccupation(JsonUtils.getStringOrNull(ad, "yrkesbenamning"));
        setTitle(JsonUtils.getStringOrNull(ad, "annonsrubrik"));
        setDescription(JsonUtils.getStringOrNull(ad, "annonstext"));
        setMunicipality(JsonUtils.getStringOrNull(ad, "kommunnamn"));
        // The count is required. If it is missing or not numeric, Integer.parseInt throws
        // NumberFormatException, which the parser's catch takes like a JSONException.
        setPositionCount(Integer.parseInt(JsonUtils.getStringOrNull(ad, "antal_platser")));
        // Tries the plain format first and the millisecond format second. If the value is missing
        // or matches neither, the publish date is null, and the comparator sorts that as oldest.
        setPublishDate(readDate(ad, "publiceraddatum", dateFormat, dateFormatWithMillis));

        JSONObject workplace = obj.getJSONObject("arbetsplats");
        setWorkplace(JsonUtils.getStringOrNull(workplace, "arbetsplatsnamn"));
        setVisitAddress(JsonUtils.getStringOrNull(workplace, "besoksadress"));
        setVisitCity(JsonUtils.getStringOrNull(workplace, "besoksort"));
        setPostAddress(JsonUtils.getStringOrNull(workplace, "postadress"));
        setPostCode(JsonUtils.getStringOrNull(workplace, "postnummer"));
        setPostCity(JsonUtils.getStringOrNull(workplace, "postort"));
        setPostCountry(JsonUtils.getStringOrNull(workplace, "postland"));
        setPhone(JsonUtils.getStringOrNull(workplace, "telefonnummer"));
        setFax(JsonUtils.getStringOrNull(workplace, "faxnummer"));
        setEmail(JsonUtils.getStringOrNull(workplace, "epostadress"));
        setWebsite(JsonUtils.getStringOrNull(workplace, "hemsida"));

        // Missing list objects are tolerated. Every element that is present must be a JSON object,
        // though, or getJSONObject throws and the whole ad fails to parse.
        JSONObject contactPersonList = workplace.optJSONObject("kontaktpersonlista");

        if (contactPersonList != null)
        {
            JSONArray contactPersons = contactPersonList.optJSONArray("kontaktpersondata");

            if (contactPersons != null)
            {
                for (int i = 0; i < contactPersons.length(); ++i)
                {
                    JSONObject person = contactPersons.getJSONObject(i);
                    this.contactPersons.add(new ContactPerson(person));
                }
            }
        }

        JSONObject qualificationsNode = obj.optJSONObject("krav");

        if (qualificationsNode != null)
        {
            // Only the text "true", in any case, sets ownCar. A missing or other value leaves it
            // false.
            setOwnCar(readBoolean(qualificationsNode, "egenbil"));
            JSONObject licenseList = qualificationsNode.optJSONObject("korkortslista");

            if (licenseList != null)
            {
                JSONArray licenseType = licenseList.optJSONArray("korkortstyp");

                // Example: ["B", "C"] becomes "B, C". An empty or missing array leaves
                // requiredLicenses null, so no license line is shown.
                if (licenseType != null && licenseType.length() > 0)
                {
                    StringBuilder licenses = new StringBuilder();

                    for (int i = 0; i < licenseType.length(); ++i)
                    {
                        if (licenses.length() > 0)
                        {
                            licenses.append(", ");
                        }

                        licenses.append(licenseType.getString(i));
                    }

                    setRequiredLicenses(licenses.toString());
                }
            }
        }

        JSONObject conditions = obj.optJSONObject("villkor");

        if (conditions != null)
        {
            // Working hours, working-time duration and both salary fields go through
            // getTrimmedString, while "varaktighet" uses getStringOrNull.
            setWorkingHours(JsonUtils.getTrimmedString(conditions, "arbetstid"));
            setWorkingTimeDuration(JsonUtils.getTrimmedString(conditions, "arbetstidvaraktighet"));
            setDuration(JsonUtils.getStringOrNull(conditions, "varaktighet"));
            setSalaryType(JsonUtils.getTrimmedString(conditions, "loneform"));
            setPayType(JsonUtils.getTrimmedString(conditions, "lonetyp"));
        }

        JSONObject applicationNode = obj.optJSONObject("ansokan");

        if (applicationNode != null)
        {
            setApplicationEmail(JsonUtils.getStringOrNull(applicationNode, "epostadress"));
            setReference(JsonUtils.getStringOrNull(applicationNode, "referens"));
            setApplicationNote(JsonUtils.getStringOrNull(applicationNode, "ovrigt_om_ansokan"));
            // Only fallbackDateFormat is tried, so a deadline with fractional seconds ends up null
            // and its row is hidden.
            setApplicationDeadline(readDate(applicationNode, "sista_ansokningsdag", fallbackDateFormat));
        }
    }

    public String getApplicationEmail()
    {
        return applicationEmail;
    }

    public Date getApplicationDeadline()
    {
        return applicationDeadline;
    }

    public String getApplicationNote()
    {
        return applicationNote;
    }

    public String getDescription()
    {
        return description;
    }

    public String getDuration()
    {
        return duration;
    }

    public String getEmail()
    {
        return email;
    }

    public String getFax()
    {
        return fax;
    }

    public String getMunicipality()
    {
        return municipality;
    }

    public String getOccupation()
    {
        return occupation;
    }

    public String getPayType()
    {
        return payType;
    }

    public String getPhone()
    {
        return phone;
    }

    public String getPostAddress()
    {
        return postAddress;
    }

    public String getPostCity()
    {
        return postCity;
    }

    public String getPostCode()
    {
        return postCode;
    }

    public String getPostCountry()
    {
        return postCountry;
    }

    public Date getPublishDate()
    {
        return publishDate;
    }

    public String getReference()
    {
        return reference;
    }

    public String getRequiredLicenses()
    {
        return requiredLicenses;
    }

    public String getSalaryType()
    {
        return salaryType;
    }

    public String getTitle()
    {
        return title;
    }

    public String getVisitAddress()
    {
        return visitAddress;
    }

    public String getVisitCity()
    {
        return visitCity;
    }

    public String getWebsite()
    {
        return website;
    }

    public String getWorkingHours()
    {
        return workingHours;
    }

    public String getWorkingTimeDuration()
    {
        return workingTimeDuration;
    }

    public String getWorkplace()
    {
        return workplace;
    }

    public boolean hasOwnCar()
    {
        return ownCar;
    }

    private boolean readBoolean(JSONObject obj, String prop) throws JSONException
    {
        // Boolean.parseBoolean is true only for "true", ignoring case, so "yes" or "1" give false,
        // as does a missing key.
        String boolValue = JsonUtils.getStringOrNull(obj, prop);

        if (boolValue != null)
        {
            return Boolean.parseBoolean(boolValue);
        }

        return false;
    }

    private Date readDate(JSONObject obj, String prop, SimpleDateFormat... formats)
            throws JSONException
    {
        // The first format that parses wins, so the order of the formats argument matters. A
        // ParseException moves on to the next format, and null is returned when the value is
        // missing or every format fails.
        String value = JsonUtils.getStringOrNull(obj, prop);

        if (value != null)
        {
            for (DateFormat format: formats)
            {
                try
                {
                    return format.parse(value);
                }
                catch(ParseException pe)
                {
                    // Try the next format
                }
            }
        }

        return null;
    }

    public void setApplicationDeadline(Date applicationDeadline)
    {
        this.applicationDeadline = applicationDeadline;
    }

    public void setApplicationNote(String applicationNote)
    {
        this.applicationNote = applicationNote;
    }

    public void setApplicationEmail(String applicationEmail)
    {
        this.applicationEmail = applicationEmail;
    }

    public void setReference(String reference)
    {
        this.reference = reference;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setDuration(String duration)
    {
        this.duration = duration;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public void setFax(String fax)
    {
        this.fax = fax;
    }

    public void setJobId(String jobId)
    {
        this.jobId = jobId;
    }

    public void setMunicipality(String municipality)
    {
        this.municipality = municipality;
    }

    public void setOccupation(String occupation)
    {
        this.occupation = occupation;
    }

    public void setOwnCar(boolean ownCar)
    {
        this.ownCar = ownCar;
    }

    public void setPayType(String payType)
    {
        this.payType = payType;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    public void setPositionCount(int positionCount)
    {
        this.positionCount = positionCount;
    }

    public void setPostAddress(String postAddress)
    {
        this.postAddress = postAddress;
    }

    public void setPostCity(String postCity)
    {
        this.postCity = postCity;
    }

    public void setPostCode(String postCode)
    {
        this.postCode = postCode;
    }

    public void setPostCountry(String postCountry)
    {
        this.postCountry = postCountry;
    }

    public void setPublishDate(Date publishDate)
    {
        this.publishDate = publishDate;
    }

    public void setRequiredLicenses(String requiredLicenses)
    {
        this.requiredLicenses = requiredLicenses;
    }

    public void setSalaryType(String salaryType)
    {
        this.salaryType = salaryType;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setVisitAddress(String visitAddress)
    {
        this.visitAddress = visitAddress;
    }

    public void setVisitCity(String visitCity)
    {
        this.visitCity = visitCity;
    }

    public void setWebsite(String website)
    {
        this.website = website;
    }

    public void setWorkingHours(String workingHours)
    {
        this.workingHours = workingHours;
    }

    public void setWorkingTimeDuration(String workingTimeDuration)
    {
        this.workingTimeDuration = workingTimeDuration;
    }

    public void setWorkplace(String workplace)
    {
        this.workplace = workplace;
    }

    /**
     * Returns the visibility it applied. A missing view counts as GONE (8), so in the &= chains in
     * bindViews it never forces a section visible. Example: VISIBLE (0) & GONE (8) is 0, which
     * keeps the section visible.
     */
    private int setTextOrHide(TextView view, CharSequence text)
    {
        if (view != null)
        {
            view.setText(text);
            int vis = TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE;
            view.setVisibility(vis);
            return vis;
        }

        return View.GONE;
    }
}
