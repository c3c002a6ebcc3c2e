package jobs;

/** The job screens' strings. */
public final class StringIds
{
	public static final int choose_source = R.string.jobs_choose_source;
	public static final int faxFormat = R.string.jobs_fax_format;
	public static final int jobNotFound = R.string.jobs_not_found;
	public static final int job_details_url = R.string.jobs_details_url;
	public static final int loading = R.string.jobs_loading;
	public static final int no_jobs = R.string.jobs_no_jobs;
	public static final int no_sources = R.string.jobs_no_sources;
	public static final int ownCarRequired = R.string.jobs_own_car_required;
	public static final int requiredLicensesFormat = R.string.jobs_required_licenses_format;
}
