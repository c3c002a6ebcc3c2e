package survey;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for the matrix question fragments that uses checkboxes for input.
 */
public class MatrixQuestionFragment extends QuestionFragment
{
	/**
	 * Set in onCreate only when survey is non-null. While it stays null, onCreateView returns no
	 * view.
	 */
	private MultiMatrixQuestion question;
	/**
	 * Keyed by row alternative id, then by column alternative id. collectAnswers reads the checked
	 * states only from here.
	 */
	protected final HashMap<String, Map<String, CompoundButton>> checkBoxesByRow = new HashMap<>();
	/**
	 * Holds the comment text fields, keyed by alternative id. They are read into the response and
	 * have their keyboard hidden on pause.
	 */
	protected final HashMap<String, EditText> textInputsByRow = new HashMap<>();

	/**
	 * Determines whether the matrix that'll be used to display the options has long headers.<br/>
	 * This is used to decide whether to display legends above the matrix.<br/>
	 * <br/>
	 * Breakout questions always count as having long headers. Otherwise, if some headers are longer than
	 * <tt>se.evrivik.lib.esmaker.QuestionFragment.MatrixMaxHeaderLength</tt> then the matrix will get legends
	 * above them and the matrix headers will then be a simple number starting with 1.
	 *
	 * @return True if there are long headers, false if all headers are short.
	 */
	private boolean hasLongHeaders()
	{
		// A breakout question always gets legends, whatever the header lengths.
		if (question.isBreakout())
			return true;

		// When the argument is missing it defaults to Integer.MAX_VALUE, so no header counts as
		// long.
		final int maxLength = getArguments().getInt("se.evrivik.lib.esmaker.QuestionFragment.MatrixMaxHeaderLength", Integer.MAX_VALUE);

		for (final Alternative a : question.getAlternatives(true))
		{
			if (a.getName().length() > maxLength)
				return true;
		}

		return false;
	}

	/**
	 * Creates the view.<br/>
	 * <br/>
	 * This method will first create view contents for the column headers. If the headers are long
	 * (see {@link #hasLongHeaders()}) it will create a top section with these headers and use numbers in the matrix.<br/>
	 * <br/>
	 * Next a row containing the column headers (texts or numbers) is created.<br/>
	 * Then a row is added for every alternative, except comment alternatives which are shown in the text field below the matrix.
	 *
	 * @param inflater           Used to inflate the view.
	 * @param container          Used to create the view.
	 * @param savedInstanceState Used to restore the view.
	 *
	 * @return The root view of the launched layout.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		if (question == null)
			return null;

		final Question.Response response = question.parseResponse(getSavedAnswer());
		final View root = inflater.inflate(LayoutRes.matrix, container, false);
		final Activity activity = getActivity();
		// Columns come from getAlternatives(true) and rows from getAlternatives(false). Both loops
		// below use the same header list, so every row has one cell per column.
		final List<Alternative> headers = question.getAlternatives(true);
		int number = 1;
		final ViewGroup rows = (ViewGroup)root.findViewById(IdRes.rows);
		final boolean legends = hasLongHeaders();

		// Header handling.

		if (legends)
		{
			// Each legend line pairs a number with the full header text, starting at 1 in header
			// order.
			for (final Alternative header : headers)
			{
				final View row1 = inflater.inflate(LayoutRes.matrix_legend, rows, false);

				rows.addView(row1);

				final TextView headerLabel1 = (TextView)row1.findViewById(IdRes.label);
				headerLabel1.setText(getString(StringRes.legend_format, Integer.toString(number++), header.getName()));
			}
		}

		final View row = inflater.inflate(LayoutRes.matrix_row, rows, false);

		rows.addView(row);
		// Hides this view only in the header row; data rows keep it.
		row.findViewById(IdRes.label_cell).setVisibility(View.GONE);

		final ViewGroup headerRoot = (ViewGroup)row.findViewById(IdRes.cells);

		// Restarts at 1 so the column numbers match the legend numbers above.
		number = 1;

		for (final Alternative header : headers)
		{
			final View cell = inflater.inflate(LayoutRes.matrix_header_cell, headerRoot, false);

			headerRoot.addView(cell);

			final TextView headerLabel = (TextView)cell.findViewById(IdRes.label);

			if (legends)
				headerLabel.setText(Integer.toString(number++));
			else
				headerLabel.setText(header.getName());
		}

		// Question handling.

		for (final Alternative question : this.question.getAlternatives(false))
		{
			// An alternative that is both free text and comment goes to the single field below the
			// matrix instead of becoming a row. If several exist, the last one wins the shared
			// field.
			if (question.isFreeText() && question.isComment())
			{
				((TextView)root.findViewById(IdRes.comment_label)).setText(question.getName());

				final EditText commentEdit = (EditText)root.findViewById(IdRes.comment_input);

				commentEdit.setText(response.getFreeText(question.getAlternativeId()));

				if (survey.isReadOnly(activity))
					commentEdit.setKeyListener(null);

				root.findViewById(IdRes.comment_layout).setVisibility(View.VISIBLE);

				textInputsByRow.put(question.getAlternativeId(), commentEdit);
			}
			else
			{
				final View row2 = inflater.inflate(LayoutRes.matrix_row, rows, false);

				rows.addView(row2);

				((TextView)row2.findViewById(IdRes.label)).setText(question.getName());

				final ViewGroup questionRoot = (ViewGroup)row2.findViewById(IdRes.cells);

				// An existing map is reused when the view is recreated. Its buttons are replaced
				// because each column id is put again.
				Map<String, CompoundButton> row1Boxes = checkBoxesByRow.get(question.getAlternativeId());

				if (row1Boxes == null)
				{
					row1Boxes = new HashMap<String, CompoundButton>();
					checkBoxesByRow.put(question.getAlternativeId(), row1Boxes);
				}

				for (final Alternative header : headers)
				{
					final View cell = inflater.inflate(getButtonLayoutId(), questionRoot, false);

					questionRoot.addView(cell);

					final CompoundButton cb = (CompoundButton)cell.findViewById(IdRes.check);

					if (!survey.isReadOnly(activity))
					{
						// Allows the full cell to be clickable, not just the checkbox.
						cell.setOnClickListener(createToggleListener(cb));
					}

					row1Boxes.put(header.getAlternativeId(), cb);

					// Null when the saved response has no entry for this row, which leaves every
					// cell unchecked.
					final List<String> choices = response.getMatrixChoices().get(question.getAlternativeId());

					if ((choices != null) && choices.contains(header.getAlternativeId()))
						checkButton(cb);

					cb.setContentDescription(getString(StringRes.cell_description, question.getName(), header.getName()));
				}
			}
		}

		// Runs after all rows exist so the shared title and comment views are filled last.
		this.question.bindView(root, getActivity(), survey);

		return root;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Ensure keyboards are hidden when leaving this page, as some devices keep them open.
		for (final EditText t : textInputsByRow.values())
		{
			hideKeyboard(t);
		}
	}

	@Override
	protected String collectAnswers()
	{
		if (isDetached())
			return "";

		final HashMap<String, String> freeTextData = new HashMap<String, String>();
		final HashMap<String, List<String>> matrixData = new HashMap<String, List<String>>();

		for (final Alternative row : question.getAlternatives(false))
		{
			// Null for comment rows, which add only free text.
			final Map<String, CompoundButton> boxes = checkBoxesByRow.get(row.getAlternativeId());

			if (boxes != null)
			{
				final List<String> rowValues = new ArrayList<String>();

				matrixData.put(row.getAlternativeId(), rowValues);

				// Stored ids follow header order, not the order the cells were clicked.
				for (final Alternative col : question.getAlternatives(true))
				{
					final CompoundButton cb = boxes.get(col.getAlternativeId());

					// A column with no button is skipped rather than stored as unchecked.
					if ((cb == null) || !cb.isChecked())
						continue;

					rowValues.add(col.getAlternativeId());
				}
			}

			final EditText te = textInputsByRow.get(row.getAlternativeId());

			if (te != null)
				freeTextData.put(row.getAlternativeId(), te.getText().toString());
		}

		return question.responseToString(new Question.Response(freeTextData, null, matrixData));
	}

	/**
	 * Hides the keyboard.<br/>
	 * Normally a view will hide the keyboard automatically when it loses it's focus, but some devices for some reason
	 * keeps it visible. This can result in the keyboard covering the view the user clicks next, which will be frustrating
	 * as the user will then have to first hide the keyboard and then select the desired view.<br/>
	 * This method will hide the keyboard for the session.
	 *
	 * @param t Only used to retrieve the window token needed to hide the keyboard.
	 */
	protected void hideKeyboard(final EditText t)
	{
		// The window token is null when the field is not attached, and then there is nothing to
		// hide.
		if ((t != null) && (t.getWindowToken() != null))
		{
			final Activity activity = getActivity();
			final InputMethodManager inputManager = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

			inputManager.hideSoftInputFromWindow(t.getWindowToken(), 0);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if(survey != null)
		{
			// The survey's question must be a MultiMatrixQuestion, otherwise this cast throws.
			question = (MultiMatrixQuestion) getQuestion();
		}
	}

	/**
	 * Can handles checking and unchecking by clicking the button.
	 *
	 * @param button The button to toggle.
	 */
	protected void toggleButton(final CompoundButton button)
	{
		button.toggle();
	}

	/**
	 * Creates a click listener that toggles the checked state of a button.<br/>
	 * This is an alternative to using {@link CompoundButton#setOnClickListener(View.OnClickListener)}
	 * where the click listener is assigned directly to the button. The alternative is to
	 * assign it to an enclosing container, this will allow users to check/uncheck a button
	 * by clicking anywhere inside the container instead of only on the button itself.<br/>
	 */
	protected View.OnClickListener createToggleListener(final CompoundButton cb)
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleButton(cb);
			}
		};
	}

	/**
	 * Retrieves the layout for a button.<br/>
	 * This is for determining which layout to be used when rendering a checkbox.
	 * By default <tt>LayoutRes.matrix_checkbox</tt> will be used.
	 *
	 * @return The id of the resource to use.
	 */
	protected int getButtonLayoutId()
	{
		return LayoutRes.matrix_checkbox;
	}

	/**
	 * Checks a button (a checkbox or a radio button).<br/>
	 * We could check the button directly via a call to <tt>View.setChecked(true)</tt>
	 * but this will cause problems in a single choice matrix where we need to 
	 * ensure all other checkboxes are cleared, and this method allows subclasses to
	 * override this behavior.
	 * 
	 * @param button The button to check.
	 */
	protected void checkButton(final CompoundButton button)
	{
		button.setChecked(true);
	}

}
