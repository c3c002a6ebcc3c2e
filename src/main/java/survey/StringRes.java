package survey;

/** The survey screens' strings, with the survey service's three URL templates. */
public final class StringRes
{
	public static final int cell_description = R.string.esmaker_cell_description;
	public static final int status_new = R.string.esmaker_status_new;
	public static final int status_started = R.string.esmaker_status_started;
	public static final int status_submitted = R.string.esmaker_status_submitted;
	public static final int loading = R.string.esmaker_loading;
	public static final int end_message = R.string.esmaker_end_message;
	public static final int esmaker__close_button = R.string.esmaker__close_button;
	public static final int esmaker__reset_answers_cancel_button = R.string.esmaker__reset_answers_cancel_button;
	public static final int esmaker__reset_dialog_message = R.string.esmaker__reset_dialog_message;
	public static final int esmaker__reset_dialog_reset_button = R.string.esmaker__reset_dialog_reset_button;
	public static final int esmaker__reset_dialog_title = R.string.esmaker__reset_dialog_title;
	public static final int esmaker__submit_error_message = R.string.esmaker__submit_error_message;
	public static final int esmaker__submit_success_message = R.string.esmaker__submit_success_message;
	public static final int esmaker__submitting_message = R.string.esmaker__submitting_message;
	public static final int esmaker__summary_start_message = R.string.esmaker__summary_start_message;
	public static final int esmaker__summary_unavailable_message = R.string.esmaker__summary_unavailable_message;
	public static final int esmaker__survey_fetch_uri = R.string.esmaker__survey_fetch_uri;
	public static final int esmaker__unsupported_message = R.string.esmaker__unsupported_message;
	public static final int empty = R.string.esmaker_empty;
	public static final int publications_uri = R.string.esmaker_publications_uri;
	public static final int legend_format = R.string.esmaker_legend_format;
	public static final int select_one = R.string.esmaker_select_one;
	public static final int survey_submit_uri = R.string.survey_submit_uri;
}
