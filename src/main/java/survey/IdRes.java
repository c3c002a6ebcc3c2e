package survey;

/** The survey screens' view ids (the short names are the code's own). */
public final class IdRes
{
	public static final int A = R.id.title;
	public static final int a = R.id.check;
	public static final int b = R.id.comment_layout;
	public static final int c = R.id.comment_input;
	public static final int d = R.id.comment_label;
	public static final int description = R.id.description;
	public static final int e = R.id.rows;
	public static final int f = R.id.description;
	public static final int g = R.id.label_cell;
	public static final int h = R.id.empty;
	public static final int j = R.id.title;
	public static final int message = R.id.message;
	public static final int n = R.id.label;
	public static final int next_button = R.id.next_button;
	public static final int previous_button = R.id.previous_button;
	public static final int progress_bar = R.id.progress_bar;
	public static final int q = R.id.cells;
	public static final int question_container = R.id.question_container;
	public static final int scroll_view = R.id.scroll_view;
	public static final int submit_button = R.id.submit_button;
	public static final int t = R.id.list;
	public static final int title = R.id.title;
	public static final int u = R.id.date;
	public static final int y = R.id.status;
}
