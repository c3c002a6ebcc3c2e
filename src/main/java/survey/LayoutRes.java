package survey;

/** The survey screens' layouts. */
public final class LayoutRes
{
	public static final int publication_list = R.layout.esmaker_publication_list;
	public static final int publication_item = R.layout.esmaker_publication_item;
	public static final int comment_fragment = R.layout.esmaker_comment_fragment;
	public static final int matrix = R.layout.esmaker_matrix;
	public static final int matrix_legend = R.layout.esmaker_matrix_legend;
	public static final int matrix_checkbox = R.layout.esmaker_matrix_checkbox;
	public static final int matrix_header_cell = R.layout.esmaker_matrix_header_cell;
	public static final int matrix_row = R.layout.esmaker_matrix_row;
	public static final int radio_entry = R.layout.esmaker_radio_entry;
	public static final int single_matrix_button = R.layout.esmaker_matrix_radio;
	public static final int summary_fragment = R.layout.esmaker_summary_fragment;
	public static final int survey_fragment = R.layout.esmaker_survey_fragment;
}
