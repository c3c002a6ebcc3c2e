package jobs;

/** The job screens' view ids. */
public final class ViewIds
{
	public static final int applicationDeadline = R.id.applicationDeadline;
	public static final int applicationDeadlineRow = R.id.applicationDeadlineRow;
	public static final int applicationEmail = R.id.applicationEmail;
	public static final int applicationNote = R.id.applicationNote;
	public static final int applicationSection = R.id.applicationSection;
	public static final int contactEmail = R.id.contactEmail;
	public static final int contactMobile = R.id.contactMobile;
	public static final int contactName = R.id.contactName;
	public static final int contactPersonList = R.id.contactPersonList;
	public static final int contactPersonSection = R.id.contactPersonSection;
	public static final int contactPhone = R.id.contactPhone;
	public static final int contactTitle = R.id.contactTitle;
	public static final int content = R.id.content;
	public static final int description = R.id.description;
	public static final int duration = R.id.duration;
	public static final int durationRow = R.id.durationRow;
	public static final int email = R.id.email;
	public static final int empty = R.id.empty;
	public static final int fax = R.id.fax;
	public static final int job_list = R.id.job_list;
	public static final int mapButton = R.id.mapButton;
	public static final int municipality = R.id.municipality;
	public static final int municipalityRow = R.id.municipalityRow;
	public static final int occupation = R.id.occupation;
	public static final int occupationRow = R.id.occupationRow;
	public static final int phone = R.id.phone;
	public static final int positionCount = R.id.positionCount;
	public static final int postAddress = R.id.postAddress;
	public static final int postCodeCity = R.id.postCodeCity;
	public static final int postCountry = R.id.postCountry;
	public static final int postalAddressSection = R.id.postalAddressSection;
	public static final int publishDate = R.id.publishDate;
	public static final int publishDateRow = R.id.publishDateRow;
	public static final int reference = R.id.reference;
	public static final int requirements = R.id.requirements;
	public static final int requirementsRow = R.id.requirementsRow;
	public static final int salary = R.id.salary;
	public static final int salaryRow = R.id.salaryRow;
	public static final int source_bar = R.id.source_bar;
	public static final int source_button = R.id.source_button;
	public static final int source_list = R.id.source_list;
	public static final int status = R.id.status;
	public static final int summaryTitle = R.id.summaryTitle;
	public static final int title = R.id.title;
	public static final int visitAddress = R.id.visitAddress;
	public static final int visitCity = R.id.visitCity;
	public static final int website = R.id.website;
	public static final int workingHours = R.id.workingHours;
	public static final int workingHoursRow = R.id.workingHoursRow;
	public static final int workplace = R.id.workplace;
	public static final int workplaceContactSection = R.id.workplaceContactSection;
	public static final int workplaceRow = R.id.workplaceRow;
}
