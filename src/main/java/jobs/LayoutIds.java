package jobs;

/** The job screens' layouts. */
public final class LayoutIds
{
	public static final int contactPersonItem = R.layout.jobs_contact_person;
	public static final int fragment_job_sources = R.layout.jobs_sources_fragment;
	public static final int fragment_jobs = R.layout.jobs_fragment;
	public static final int item_job = R.layout.jobs_item;
	public static final int item_job_source = R.layout.jobs_source_item;
	public static final int jobDetailsFragment = R.layout.jobs_details_fragment;
}
