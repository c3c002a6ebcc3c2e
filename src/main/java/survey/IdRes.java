package survey;

/** The survey screens' view ids. */
public final class IdRes
{
	public static final int check = R.id.check;
	public static final int comment_layout = R.id.comment_layout;
	public static final int comment_input = R.id.comment_input;
	public static final int comment_label = R.id.comment_label;
	public static final int description = R.id.description;
	public static final int rows = R.id.rows;
	public static final int label_cell = R.id.label_cell;
	public static final int empty = R.id.empty;
	public static final int message = R.id.message;
	public static final int label = R.id.label;
	public static final int next_button = R.id.next_button;
	public static final int previous_button = R.id.previous_button;
	public static final int progress_bar = R.id.progress_bar;
	public static final int cells = R.id.cells;
	public static final int question_container = R.id.question_container;
	public static final int scroll_view = R.id.scroll_view;
	public static final int submit_button = R.id.submit_button;
	public static final int list = R.id.list;
	public static final int title = R.id.title;
	public static final int date = R.id.date;
	public static final int status = R.id.status;
}
